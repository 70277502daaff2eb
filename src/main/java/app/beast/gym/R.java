package app.beast.gym;

public final class R {

  private R() {}

  public static final class color {

    private color() {}

    public static int beast_bg = 2131099681;

    public static int colorAccent = 2131099701;

    public static int colorPrimary = 2131099702;

    public static int colorPrimaryDark = 2131099703;

    public static int ic_launcher_background = 2131099776;
  }

  public static final class drawable {

    private drawable() {}

    public static int ic_launcher_background = 2131230911;

    public static int ic_launcher_foreground = 2131230912;

    public static int splash = 2131231001;

    public static int splash_blank = 2131231002;
  }

  public static final class layout {

    private layout() {}

    public static int activity_main = 2131492894;
  }

  public static final class mipmap {

    private mipmap() {}

    public static int ic_launcher = 2131623937;

    public static int ic_launcher_background = 2131623938;

    public static int ic_launcher_foreground = 2131623939;

    public static int ic_launcher_round = 2131623940;
  }

  public static final class string {

    private string() {}

    public static int app_name = 2131755038;

    public static int custom_url_scheme = 2131755099;

    public static int package_name = 2131755233;

    public static int title_activity_main = 2131755246;
  }

  public static final class style {

    private style() {}

    public static int AppTheme = 2131820555;

    public static int AppTheme_NoActionBar = 2131820556;

    public static int AppTheme_NoActionBarLaunch = 2131820557;
  }

  public static final class xml {

    private xml() {}

    public static int backup_rules = 2131951617;

    public static int config = 2131951618;

    public static int data_extraction_rules = 2131951619;

    public static int file_paths = 2131951620;
  }
}

package app.zenlelia.mobile;

public final class R {
  public static final class mipmap {
    public static final int ic_launcher = 2130903040;
  }

  public static final class drawable {
    public static final int market_mark = 2130837504;
  }

  public static final class color {
    public static final int icon_background = 2130771968;
  }

  public static final class string {
    public static final int app_name = 2130968576;
    public static final int asset_statements = 2130968577;
    public static final int home_url = 2130968578;
  }

  public static final class style {
    public static final int MarketTheme = 2131034112;
  }
}

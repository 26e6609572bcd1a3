package ru.sellara.app;

/**
 * Application resource IDs.
 */
public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0c001c;
    public static int simulation_notice = 0x7f0c006c;
    public static int currency_short = 0x7f0c0027;
    public static int betting_age_notice = 0x7f0c001d;
  }

  public static final class style {
    private style() {}

    public static int Theme_SellaRa = 0x7f0d010e;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f060065;
    public static int ic_launcher_foreground = 0x7f060066;
    public static int ic_launcher_monochrome = 0x7f060067;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0b0000;
    public static int ic_launcher_round = 0x7f0b0001;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0f0000;
  }
}

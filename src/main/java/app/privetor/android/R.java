package app.privetor.android;

/** Application-specific resources. */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int privetor_background = 0x7f030004;
    public static int icon_background = 0x7f030010;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_berry = 0x7f050015;
    public static int ic_wordmark_berries = 0x7f05001c;
  }

  public static final class font {
    private font() {}

    public static int manrope = 0x7f060000;
    public static int outfit = 0x7f060001;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0c0001;
    public static int alert_block_title = 0x7f0c0071;
    public static int alert_block_body = 0x7f0c0072;
    public static int alert_block_confirm = 0x7f0c0073;
    public static int alert_cancel = 0x7f0c0074;
    public static int alert_contact_remove_title = 0x7f0c0075;
    public static int alert_contact_remove_confirm = 0x7f0c0076;
    public static int contacts_edit = 0x7f0c0077;
    public static int statusRestoringLink = 0x7f0c0078;
    public static int statusAlreadyAnswered = 0x7f0c0079;
    public static int gcm_defaultSenderId = 0x7f0c0024;
    public static int google_api_key = 0x7f0c0025;
    public static int google_app_id = 0x7f0c0026;
    public static int google_crash_reporting_api_key = 0x7f0c0027;
    public static int google_storage_bucket = 0x7f0c0028;
    public static int project_id = 0x7f0c0070;
  }

  public static final class style {
    private style() {}

    public static int Theme_Privetor = 0x7f0d000a;
  }

  public static final class xml {
    private xml() {}

    public static int data_extraction_rules = 0x7f0f0000;
    public static int update_paths = 0x7f0f0001;
  }
}

package kr.daldezo.volt;

public final class R {
  private R() {}

  public static final class array {
    public static int android_wear_capabilities = 0x7f030000;

    private array() {}
  }

  public static final class color {
    public static int tesla_red = 0x7f050011;
    public static int widget_accent = 0x7f050012;
    public static int widget_border = 0x7f050013;
    public static int widget_surface = 0x7f050014;
    public static int widget_text = 0x7f050015;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher = 0x7f07001b;
    public static int ic_launcher_foreground = 0x7f07001c;
    public static int widget_background = 0x7f07002a;
    public static int widget_front_trunk = 0x7f07002b;
    public static int widget_horn = 0x7f07002c;
    public static int widget_rear_trunk = 0x7f07002d;

    private drawable() {}
  }

  public static final class id {
    public static int widget_icon = 0x7f08005c;
    public static int widget_label = 0x7f08005d;
    public static int widget_root = 0x7f08005e;

    private id() {}
  }

  public static final class layout {
    public static int widget_control = 0x7f0a0009;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0b0000;

    private mipmap() {}
  }

  public static final class string {
    public static int widget_billing_required = 0x7f0c001b;
    public static int widget_done = 0x7f0c001c;
    public static int widget_failed = 0x7f0c001d;
    public static int widget_front_description = 0x7f0c001e;
    public static int widget_front_name = 0x7f0c001f;
    public static int widget_horn_description = 0x7f0c0020;
    public static int widget_horn_name = 0x7f0c0021;
    public static int widget_login_required = 0x7f0c0022;
    public static int widget_notification_channel = 0x7f0c0023;
    public static int widget_notification_running = 0x7f0c0024;
    public static int widget_notification_title = 0x7f0c0025;
    public static int widget_park_required = 0x7f0c0026;
    public static int widget_permission_required = 0x7f0c0027;
    public static int widget_rear_description = 0x7f0c0028;
    public static int widget_rear_name = 0x7f0c0029;
    public static int widget_retry_later = 0x7f0c002a;
    public static int widget_running = 0x7f0c002b;
    public static int widget_server_unavailable = 0x7f0c002c;
    public static int widget_vehicle_required = 0x7f0c002d;
    public static int widget_vehicle_unavailable = 0x7f0c002e;
    public static int widget_virtual_key_required = 0x7f0c002f;

    private string() {}
  }

  public static final class style {
    public static int Theme_Volt = 0x7f0d0005;

    private style() {}
  }

  public static final class xml {
    public static int data_extraction_rules = 0x7f0f0000;
    public static int network_security_config = 0x7f0f0001;
    public static int widget_front_trunk_info = 0x7f0f0002;
    public static int widget_horn_info = 0x7f0f0003;
    public static int widget_rear_trunk_info = 0x7f0f0004;

    private xml() {}
  }
}

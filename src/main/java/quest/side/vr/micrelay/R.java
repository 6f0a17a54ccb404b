package quest.side.vr.micrelay;

public final class R {
  private R() {}

  public static final class drawable {
    public static int bg_app_backdrop = 0x7f070079;
    public static int bg_button_primary = 0x7f07007a;
    public static int bg_input = 0x7f07007b;
    public static int bg_launch_window = 0x7f07007c;
    public static int bg_maincontent = 0x7f07007d;
    public static int bg_panel = 0x7f07007e;
    public static int bg_status_dot = 0x7f07007f;
    public static int bg_topbar = 0x7f070080;
    public static int ic_sq_mic_relay = 0x7f0700a0;
    public static int ic_wifi_signal_3bars = 0x7f0700a1;
    public static int sidequest_mark_white_clean = 0x7f0700eb;
    public static int sidequest_mark_white_plain = 0x7f0700ec;
    public static int sidequest_mark_white_square = 0x7f0700ed;
    public static int sidequest_mark_white_transparent = 0x7f0700ee;
    private drawable() {}
  }

  public static final class id {
    public static int configCard = 0x7f08006b;
    public static int connectionText = 0x7f08006d;
    public static int endpointContent = 0x7f08009c;
    public static int endpointSummary = 0x7f08009d;
    public static int gainSeek = 0x7f0800b4;
    public static int gainValueText = 0x7f0800b5;
    public static int hostInput = 0x7f0800c3;
    public static int levelBar = 0x7f0800d7;
    public static int micCard = 0x7f0800f7;
    public static int muteToggle = 0x7f080119;
    public static int portInput = 0x7f080146;
    public static int statusDot = 0x7f08018a;
    public static int statusText = 0x7f08018b;
    public static int titleText = 0x7f0801b1;
    public static int topBar = 0x7f0801b5;
    public static int wifiSignalIcon = 0x7f0801cf;
    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;
    private layout() {}
  }

  public static final class string {
    public static int app_name = 0x7f0e001c;
    public static int connect_button = 0x7f0e002f;
    public static int disconnect_button = 0x7f0e0030;
    public static int gain_title = 0x7f0e0036;
    public static int gain_value = 0x7f0e0037;
    public static int host_hint = 0x7f0e0039;
    public static int mic_level = 0x7f0e0062;
    public static int mic_muted = 0x7f0e0063;
    public static int notification_channel_desc = 0x7f0e00a2;
    public static int notification_channel_name = 0x7f0e00a3;
    public static int port_hint = 0x7f0e00a9;
    public static int status_idle = 0x7f0e00b1;
    public static int subtitle = 0x7f0e00b2;
    public static int title = 0x7f0e00b3;
    private string() {}
  }

  public static final class style {
    public static int Theme_SideQuestMicRelay = 0x7f0f0274;
    public static int Theme_SideQuestMicRelay_Bootstrap = 0x7f0f0275;
    private style() {}
  }
}

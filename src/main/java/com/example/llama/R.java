package com.example.llama;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int black = 2131034145;

    public static int purple_200 = 2131035054;

    public static int purple_500 = 2131035055;

    public static int purple_700 = 2131035056;

    public static int teal_200 = 2131035069;

    public static int teal_700 = 2131035070;

    public static int white = 2131035073;
  }

  public static final class drawable {
    private drawable() {}

    public static int bg_assistant_message = 2131165305;

    public static int bg_user_message = 2131165306;

    public static int ic_aktionen = 2131165341;

    public static int ic_chat = 2131165349;

    public static int ic_close = 2131165352;

    public static int ic_einstellungen = 2131165353;

    public static int ic_fullscreen = 2131165356;

    public static int ic_kompass = 2131165358;

    public static int ic_launcher_background = 2131165359;

    public static int ic_mic = 2131165363;

    public static int ic_mini = 2131165364;

    public static int ic_navi = 2131165370;

    public static int ic_schlafen = 2131165371;

    public static int ic_screenshot = 2131165372;

    public static int ic_send = 2131165374;

    public static int ic_sitzen = 2131165375;

    public static int ic_tanz = 2131165376;

    public static int ic_volume = 2131165377;

    public static int ic_volume_off = 2131165378;

    public static int outline_folder_open_24 = 2131165452;

    public static int outline_send_24 = 2131165453;

    public static int schumi_logo = 2131165454;
  }

  public static final class id {
    private id() {}

    public static int fab = 2131230914;

    public static int gguf = 2131230932;

    public static int main = 2131230979;

    public static int messages = 2131231006;

    public static int msg_content = 2131231016;

    public static int user_input = 2131231232;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;

    public static int item_message_assistant = 2131427375;

    public static int item_message_user = 2131427376;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;

    public static int ic_launcher_foreground = 2131558401;

    public static int ic_launcher_round = 2131558402;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689500;
  }

  public static final class style {
    private style() {}

    public static int Base_Theme_AiChatSample = 2131755082;

    public static int Theme_AiChatSample = 2131755600;
  }

  public static final class xml {
    private xml() {}

    public static int backup_rules = 2131886080;

    public static int data_extraction_rules = 2131886081;

    public static int file_paths = 2131886082;
  }
}

package tech.pelmevex.matrixxchat.feature.conversations;

public final class R {
  private R() {
  }

  public static final class plurals {
    public static int conversation_search_result_count = 0x7f0c0003;

    public static int conversation_state_unread = 0x7f0c0004;

    public static int conversations_selected_count = 0x7f0c0005;

    private plurals() {
    }
  }

  public static final class string {
    public static int action_archive = 0x7f0d0000;

    public static int action_cancel = 0x7f0d0001;

    public static int action_clear_selection = 0x7f0d0004;

    public static int action_delete = 0x7f0d0006;

    public static int action_mute = 0x7f0d000b;

    public static int action_pin = 0x7f0d000c;

    public static int action_refresh = 0x7f0d000d;

    public static int action_retry = 0x7f0d000e;

    public static int action_unarchive = 0x7f0d0011;

    public static int action_unmute = 0x7f0d0013;

    public static int action_unpin = 0x7f0d0014;

    public static int archive_pull_announcement = 0x7f0d0019;

    public static int archive_pull_armed = 0x7f0d001a;

    public static int archive_pull_hidden = 0x7f0d001b;

    public static int archive_pull_keep_pulling = 0x7f0d001c;

    public static int archive_pull_release = 0x7f0d001d;

    public static int archive_pull_tracking = 0x7f0d001e;

    public static int badge_pinned = 0x7f0d001f;

    public static int conversation_draft = 0x7f0d0066;

    public static int conversation_no_messages = 0x7f0d0067;

    public static int conversation_search_description = 0x7f0d0068;

    public static int conversation_search_empty = 0x7f0d0069;

    public static int conversation_search_placeholder = 0x7f0d006a;

    public static int conversation_search_results = 0x7f0d006b;

    public static int conversation_search_state_empty = 0x7f0d006c;

    public static int conversation_search_state_error = 0x7f0d006d;

    public static int conversation_search_state_loading = 0x7f0d006e;

    public static int conversation_search_unavailable = 0x7f0d006f;

    public static int conversation_searching = 0x7f0d0070;

    public static int conversation_state_muted = 0x7f0d0071;

    public static int conversation_state_pinned = 0x7f0d0072;

    public static int conversation_state_selected = 0x7f0d0073;

    public static int conversation_swipe_archive_available = 0x7f0d0074;

    public static int conversation_swipe_archive_description = 0x7f0d0075;

    public static int conversation_swipe_unarchive_available = 0x7f0d0076;

    public static int conversation_swipe_unarchive_description = 0x7f0d0077;

    public static int conversations_boundary_loading = 0x7f0d0078;

    public static int conversations_boundary_synchronized = 0x7f0d0079;

    public static int conversations_boundary_unknown = 0x7f0d007a;

    public static int conversations_local_first = 0x7f0d007b;

    public static int conversations_title = 0x7f0d007c;

    public static int delete_conversation_body = 0x7f0d007f;

    public static int delete_conversation_title = 0x7f0d0080;

    public static int empty_conversations_body = 0x7f0d0082;

    public static int empty_conversations_title = 0x7f0d0083;

    public static int filter_active = 0x7f0d0089;

    public static int filter_archived = 0x7f0d008a;

    public static int filter_unread = 0x7f0d008b;

    public static int notice_action_failed = 0x7f0d0137;

    public static int notice_offline = 0x7f0d0138;

    public static int notice_sign_in_required = 0x7f0d0139;

    private string() {
    }
  }
}

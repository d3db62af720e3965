package jp.norvemex.mobileid.installer.pack.model;

import java.io.Serializable;

/**
 * Holds only the key names looked up in a content's "attributes" map, e.g. "permissions" by
 * getPermissionsList and "sendToUri" by containsSentToUri. Apart from the owning content it keeps
 * no state.
 */
public class MtsPackListGson$PackMts$Content$Attribute implements Serializable {

    //mimeType
    public static final String ATTRIBUTE_MIME_TYPE = "mimeType";

    //relation
    public static final String ATTRIBUTE_RELATION = "relation";

    //scheme
    public static final String ATTRIBUTE_SCHEME = "scheme";

    //sendToUri
    public static final String ATTRIBUTE_SENDTOURI = "sendToUri";

    //isDefaultNotification
    public static final String ATTRIBUTE_IS_DEFAULT_NOTIFICATION = "isDefaultNotification";

    //isDefaultAlarm
    public static final String ATTRIBUTE_IS_DEFAULT_ALARM = "isDefaultAlarm";

    //authority
    public static final String ATTRIBUTE_AUTHORITY = "authority";

    //isNotification
    public static final String ATTRIBUTE_IS_NOTIFICATION = "isNotification";

    //isRingtone
    public static final String ATTRIBUTE_IS_RINGTONE = "isRingtone";

    //isAlarm
    public static final String ATTRIBUTE_IS_ALARM = "isAlarm";

    //default
    public static final String ATTRIBUTE_DEFAULT = "default";

    //package
    public static final String ATTRIBUTE_PACKAGE = "package";

    //requiresPermission
    public static final String ATTRIBUTE_REQUIRE_PERMISSION = "requiresPermission";

    //order
    public static final String ATTRIBUTE_ORDER = "order";

    //permissions
    public static final String ATTRIBUTE_PERMISSION = "permissions";

    final MtsPackListGson$PackMts$Content content;

    public MtsPackListGson$PackMts$Content$Attribute(MtsPackListGson$PackMts$Content content) {
        this.content = content;
    }
}

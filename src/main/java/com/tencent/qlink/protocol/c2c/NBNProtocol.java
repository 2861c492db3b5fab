/*
 * Declares the message shapes used by the nearby commands, built on MessageMicro, with each field
 * registered through field(). MsgBody is the envelope. Its message fields nest NBNAdvert, NBNExit
 * and NBNFileSync, and its repeated field holds NBNFileMessage entries, each pairing an original
 * and a thumbnail NBNFile. A nested message is created through the constructor reference given to
 * its MessageField.
 */
package com.tencent.qlink.protocol.c2c;

import com.tencent.mobileqq.pb.BytesField;
import com.tencent.mobileqq.pb.Int32Field;
import com.tencent.mobileqq.pb.Int64Field;
import com.tencent.mobileqq.pb.MessageField;
import com.tencent.mobileqq.pb.MessageMicro;
import com.tencent.mobileqq.pb.RepeatedMessageField;
import com.tencent.mobileqq.pb.StringField;

/**
 * The messages of the nearby commands. Every command carries one MsgBody; which of its fields are
 * filled depends on the command. The number given to each field is its protobuf tag.
 */
public class NBNProtocol {

    /**
     * Tags must stay unique within a message and must not change, because the peer matches fields
     * by tag, not by name. Renaming a field is harmless on the wire; renumbering it is not.
     */
    public static final class MsgBody extends MessageMicro {
        public final BytesField bytes_scan_data = field(new BytesField(1));
        public final Int64Field int64_from_uin = field(new Int64Field(2));
        public final MessageField msg_advert_info = field(new MessageField(3, NBNAdvert::new));
        public final MessageField msg_exit_info = field(new MessageField(4, NBNExit::new));
        public final MessageField msg_file_sync = field(new MessageField(5, NBNFileSync::new));
        /**
         * This repeated field holds zero or more NBNFileMessage entries, in the order they were
         * added.
         */
        public final RepeatedMessageField rpt_msg_files = field(new RepeatedMessageField(6, NBNFileMessage::new));
    }

    public static final class NBNUser extends MessageMicro {
        public final Int32Field int32_sys_app = field(new Int32Field(1));
        public final Int32Field int32_sys_qlver = field(new Int32Field(2));
        public final Int32Field int32_sys_term = field(new Int32Field(3));
        public final Int32Field int32_web_port = field(new Int32Field(4));
        public final StringField str_nick = field(new StringField(5));
    }

    public static final class NBNAdvert extends MessageMicro {
        public final Int32Field int32_mode = field(new Int32Field(1));
        public final Int32Field int32_pair_key = field(new Int32Field(2));
        /**
         * The sender's details travel inside the advert as a nested NBNUser.
         */
        public final MessageField user = field(new MessageField(3, NBNUser::new));
    }

    public static final class NBNExit extends MessageMicro {
        public final Int32Field int32_type = field(new Int32Field(1));
    }

    public static final class NBNFileSync extends MessageMicro {
        public final Int32Field int32_error_code = field(new Int32Field(1));
        public final Int32Field op = field(new Int32Field(2));
        public final Int64Field uint64_session_id = field(new Int64Field(3));
    }

    public static final class NBNFile extends MessageMicro {
        public final Int64Field int64_size = field(new Int64Field(1));
        public final StringField str_md5 = field(new StringField(2));
        public final StringField str_name = field(new StringField(3));
        public final StringField str_url = field(new StringField(4));
    }

    public static final class NBNFileMessage extends MessageMicro {
        /**
         * The original and the thumbnail both use the NBNFile shape; only their tags, 1 and 2,
         * tell them apart.
         */
        public final MessageField msg_org = field(new MessageField(1, NBNFile::new));
        public final MessageField msg_thumb = field(new MessageField(2, NBNFile::new));
        public final Int64Field uint64_session_id = field(new Int64Field(3));
    }
}

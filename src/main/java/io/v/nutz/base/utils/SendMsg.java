/*
 * Stand-in for the SMS gateway, which is not part of this code: send() writes the recipient and
 * the text to the program's log and keeps them in sent, instead of sending a text message.
 */
package io.v.nutz.base.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.log.Log;
import org.nutz.log.Logs;

@IocBean
public class SendMsg {
    private static final Log log = Logs.get();

    public final List<String> sent = new CopyOnWriteArrayList<>();

    // 给一个收信人发送一条短信
    public void send(String to, String msg) {
        log.infof("SMS to %s: %s", to, msg);
        sent.add(to + ": " + msg);
    }
}

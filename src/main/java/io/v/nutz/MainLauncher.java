/*
 * Starts the web program with NbApp and registers, as an ioc bean, the upload adaptor that writes
 * multipart uploads into one folder under the system temporary directory.
 */
package io.v.nutz;

import org.nutz.boot.NbApp;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.mvc.annotation.IocBy;
import org.nutz.mvc.upload.UploadAdaptor;
import org.nutz.mvc.upload.UploadingContext;

// 启动三育人 web 程序：io.v.nutz 与 cn.wizzer 下的 ioc bean
@IocBean
@IocBy(args = {"*org.nutz.ioc.loader.annotation.AnnotationIocLoader", "cn.wizzer"})
public class MainLauncher {

    // SyrJtsqController 的上传适配器 ioc:fileUpload，文件先存入临时目录
    @IocBean(name = "fileUpload")
    public UploadAdaptor fileUpload() {
        // Every upload handled through ioc:fileUpload shares this one folder, built from
        // java.io.tmpdir when the bean is created.
        return new UploadAdaptor(new UploadingContext(System.getProperty("java.io.tmpdir") + "/syr-upload"));
    }

    public static void main(String[] args) throws Exception {
        new NbApp().setArgs(args).run();
    }
}

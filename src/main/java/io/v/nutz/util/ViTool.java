/*
 * Sets the response headers for downloading an .xlsx file whose name may contain non-ASCII
 * characters.
 */
package io.v.nutz.util;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

public class ViTool {

    // .xlsx 下载的响应头
    public static void excelResponse(HttpServletResponse response, String fileName) {
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        // URLEncoder writes a space as +, which filename* does not read as a space, so each +
        // becomes %20: a file named a b.xlsx is sent as a%20b.xlsx.
        response.setHeader("Content-Disposition", "attachment; filename*=UTF-8''"
                + URLEncoder.encode(fileName, StandardCharsets.UTF_8).replace("+", "%20"));
    }
}

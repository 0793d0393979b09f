/*
 * Streams YAML text from YamlExportService to a caller who presents the configured download token,
 * writing straight to the servlet response.
 */
package cn.calrania.rsq.controller;

import cn.calrania.rsq.service.YamlExportService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/rsq-export")
public class YamlExportController {

    @Value("${rsq.download.token:}")
    String realToken;

    @Autowired
    YamlExportService yamlExportService;

    @GetMapping("")
    public void downloadYaml(@RequestParam("downloadToken") String downloadToken, HttpServletResponse response) throws IOException {
        // When the token property is unset it defaults to empty, and every download gets a 403.
        if (realToken == null || realToken.isEmpty() || !realToken.equals(downloadToken)) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        }
        // Plain text in UTF-8 with an inline disposition lets a browser show the YAML instead of
        // saving it.
        response.setContentType("text/plain");
        response.setCharacterEncoding(StandardCharsets.UTF_8.displayName());
        response.setHeader("Content-Disposition", "inline");
        // Written as the YAML mapper made it: its backslashes are escapes that import reads back.
        String data = yamlExportService.exportYamlAsString();
        // The string is encoded with the same UTF-8 charset that is declared on the response.
        StreamUtils.copy(data, StandardCharsets.UTF_8, response.getOutputStream());
    }
}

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

    @Value("${rsq.download.token:restsql}")
    String realToken;

    @Autowired
    YamlExportService yamlExportService;

    @GetMapping("")
    public void downloadYaml(@RequestParam("downloadToken") String downloadToken, HttpServletResponse response) throws IOException {

        if (!realToken.equals(downloadToken)) {
            response.sendError(403);
            return;
        }
        response.setContentType("text/plain");
        response.setCharacterEncoding(StandardCharsets.UTF_8.displayName());
        response.setHeader("Content-Disposition", "inline");
        String yamlStr = yamlExportService.exportYamlAsString();
        StreamUtils.copy(yamlStr.replaceAll("\\\\"," "), StandardCharsets.UTF_8, response.getOutputStream());


    }


}

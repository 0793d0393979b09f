/*
 * Accepts an uploaded YAML or ZIP file guarded by a deploy token. It hands the file to
 * YamlImportService to create or update query definitions and returns the resulting definitions.
 */
package cn.calrania.rsq.controller;

import cn.calrania.rest.ApiResult;
import cn.calrania.rsq.domain.pg.QueryDefinition;
import cn.calrania.rsq.service.YamlImportService;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/rsq-deploy")
public class YamlDeployController {

    @Value("${rsq.deploy.token:}")
    String realToken;

    @Autowired
    YamlImportService yamlImportService;

    @PostMapping
    public ApiResult upload(@RequestParam(value = "file", required = true) MultipartFile multipartFile, @RequestParam("deployToken") String deployToken) throws IOException {
        // The token property defaults to empty, and an empty or unset value rejects every request,
        // so deploys stay off until it is configured.
        if (realToken == null || realToken.isEmpty() || !realToken.equals(deployToken)) {
            return ApiResult.fail("invalid deploy token");
        }

        // The extension comes from the client's file name and is compared case-sensitively, so
        // upload.YML is rejected.
        String extension = Files.getFileExtension(multipartFile.getOriginalFilename());
        File tempFile = File.createTempFile("tmp-", "-zip");
        try {
            // The upload is copied to a temp file before its type is checked, so an unsupported
            // file is also written and then removed in the finally block.
            multipartFile.transferTo(tempFile);
            if ("yaml".equals(extension) || "yml".equals(extension)) {
                List<QueryDefinition> result = yamlImportService.parseYamlAndUpdateOrCreate(tempFile);
                return ApiResult.success(result);
            } else if ("zip".equals(extension)) {
                List<QueryDefinition> result = yamlImportService.parseZipAndUpdateOrCreate(tempFile);
                return ApiResult.success(result);
            } else {
                return ApiResult.fail("unsupported file type");
            }
        } finally {
            tempFile.delete();
        }
    }

}

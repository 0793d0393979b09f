package cn.calrania.rsq.controller;

import cn.calrania.rest.ApiResult;
import cn.calrania.rsq.service.YamlImportService;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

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

    @Value("${rsq.deploy.token:restsql}")
    String realToken;

    @Autowired
    YamlImportService yamlImportService;

    @PostMapping
    public ApiResult upload(@RequestParam(value = "file", required = true) MultipartFile multipartFile,
                            @RequestParam("deployToken") String deployToken) throws IOException {

        if (!realToken.equals(deployToken)) {
            return ApiResult.fail("invalid deploy token");
        }

        String ext = Files.getFileExtension(multipartFile.getOriginalFilename());

        File temp = File.createTempFile("tmp-", "-zip");

        multipartFile.transferTo(temp);

        switch (ext) {
            case "yml":
            case "yaml":
                return ApiResult.success(yamlImportService.parseYamlAndUpdateOrCreate(temp));
            case "zip":
                return ApiResult.success(yamlImportService.parseZipAndUpdateOrCreate(temp));
            default:
                return ApiResult.fail("unsupported file type");
        }
    }


}

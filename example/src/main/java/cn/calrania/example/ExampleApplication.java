/*
 * Boots a Spring Boot application from this package and passes the command-line arguments through
 * to the context.
 */
package cn.calrania.example;

import cn.calrania.rsq.EnableRestSqlQuery;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * A host application: @EnableRestSqlQuery brings in the add-on.
 */
@SpringBootApplication
@EnableRestSqlQuery
public class ExampleApplication {

    public static void main(String[] args) {
        // Command-line arguments become Spring properties, so settings such as the data source
        // URLs can be given at launch.
        SpringApplication.run(ExampleApplication.class, args);
    }
}

/*
 * Starts the Spring Boot application from the command-line arguments, then calls sout on its
 * TestBean bean.
 */
package com.drarinor.test;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class TestApplication {

    public static void main(String[] args) {
        SpringApplication.run(TestApplication.class, args).getBean(TestBean.class).sout();
    }
}

/*
 * Starts the Spring Boot application, whose component scan covers this package and the rabbit
 * subpackage.
 */
package com.calnelor.xplatmq;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class XplatMqApplication {
    public static void main(String[] args) {
        SpringApplication.run(XplatMqApplication.class, args);
    }
}

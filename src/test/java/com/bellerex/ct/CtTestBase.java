package com.bellerex.ct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Every test runs the whole program on a random port against the test database (CT_TEST_DB_URL,
 * default ct_test), so one Spring context is shared by all test classes.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.datasource.url=${CT_TEST_DB_URL:jdbc:mariadb://localhost:3306/ct_test}")
public abstract class CtTestBase {

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected JdbcTemplate jdbc;
}

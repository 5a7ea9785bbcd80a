/*
 * Starts the Spring Boot agent. It scans the srsagent package, binds Location as configuration
 * properties and turns on Swagger 2. It leaves out the automatic DataSource and Hibernate JPA
 * setup.
 */
package com.alnelix.srsagent;

import com.alnelix.srsagent.entity.Location;

import org.apache.log4j.Logger;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.jdbc.DataSourceAutoConfiguration;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.ComponentScan;

import springfox.documentation.swagger2.annotations.EnableSwagger2;

@SpringBootApplication(exclude = { DataSourceAutoConfiguration.class, HibernateJpaAutoConfiguration.class })
@ComponentScan(basePackages = "com.alnelix.srsagent")
@EnableConfigurationProperties({ Location.class })
@EnableSwagger2
public class SRSAgentApplication {
	private static Logger logger = Logger.getLogger(SRSAgentApplication.class.getName());

	public static void main(String[] args) throws Exception {
		// Wall-clock milliseconds are taken around run(), which returns once the context has
		// started, and the difference is logged as the start time.
		long time1 = System.currentTimeMillis();
		new SpringApplication(SRSAgentApplication.class).run(args);
		long time2 = System.currentTimeMillis();
		logger.info("\n");
		logger.info("########## SRSAgent has started, use time [" + (time2 - time1) + "ms] ##########");
		logger.info("\n");
	}

}

/*
 * Gives JUnit 4 test subclasses a Spring context built from every classpath spring-*.xml file.
 */
package test;

import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.AbstractJUnit4SpringContextTests;

@ContextConfiguration(locations = { "classpath*:spring-*.xml" })
public abstract class AbstractSinoTest extends AbstractJUnit4SpringContextTests{
	
	static{
		// Runs once, when the class is first loaded.
		System.out.println("Test is begin!");
	}
	
	
}

/*
 * STAND-IN: the response centre, another system that cannot be had. A SOAP service with the
 * NbglService contract; centerTaskMod appends each message it receives as one line to a file
 * (the node sends "S00,<batchNo>", "E02,<batchNo>", ... when a manual sync ends).
 * Run: java standin.ResponseCentre <address> <messages file>
 */
package standin;

import cn.net.dorrifen.nbgl.webservice.service.NbglService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collections;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;

public class ResponseCentre implements NbglService {

	private final Path messages;

	public ResponseCentre(Path messages) {
		this.messages = messages;
	}

	@Override
	public synchronized void centerTaskMod(String msg) {
		try {
			Files.write(messages, Collections.singletonList(msg), StandardCharsets.UTF_8, StandardOpenOption.CREATE,
					StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Publishes the stand-in at address (e.g. http://127.0.0.1:9191/response/nbgl). */
	public Server publish(String address) {
		JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
		factory.setServiceClass(NbglService.class);
		factory.setServiceBean(this);
		factory.setAddress(address);
		return factory.create();
	}

	public static void main(String[] args) {
		new ResponseCentre(Paths.get(args[1])).publish(args[0]);
		System.out.println("response centre stand-in listening at " + args[0] + ", messages in " + args[1]);
	}
}

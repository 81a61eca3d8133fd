// Stand-in for the platform's message queue: in process. A message travels serialized and is
// handed at once to the consumer that mq/consumers.properties registers for its region and queue.
package kd.bos.mq;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MQFactory {
    private static final Log logger = LogFactory.getLog(MQFactory.class);
    private static final MQFactory INSTANCE = new MQFactory();

    private final Map<String, MessageConsumer> consumers = new ConcurrentHashMap<>();

    private final MessageAcker acker = new MessageAcker() {
        @Override
        public void ack(String messageId) {
        }

        @Override
        public void deny(String messageId) {
            logger.warn("message " + messageId + " denied", null);
        }

        @Override
        public void discard(String messageId) {
            logger.warn("message " + messageId + " discarded", null);
        }
    };

    private MQFactory() {
        try {
            Enumeration<URL> urls = MQFactory.class.getClassLoader().getResources("mq/consumers.properties");
            while (urls.hasMoreElements()) {
                Properties registrations = new Properties();
                try (InputStream in = urls.nextElement().openStream()) {
                    registrations.load(in);
                }
                for (String queue : registrations.stringPropertyNames()) {
                    Class<?> type = Class.forName(registrations.getProperty(queue).trim());
                    consumers.put(queue, (MessageConsumer) type.getDeclaredConstructor().newInstance());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot register the queue consumers", e);
        }
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    /**
     * Puts the consumer of the region's queue in place and gives back the one it replaces.
     */
    public MessageConsumer register(String region, String queue, MessageConsumer consumer) {
        return consumers.put(region + "/" + queue, consumer);
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher() {
            @Override
            public void publish(Object message) {
                MessageConsumer consumer = consumers.get(region + "/" + queue);
                if (consumer == null) {
                    throw new IllegalStateException("no consumer for queue " + region + "/" + queue);
                }
                consumer.onMessage(copy(message), ID.genStringId(), false, acker);
            }

            @Override
            public void close() {
            }
        };
    }

    private static Object copy(Object message) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(message);
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
                return in.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("message cannot be sent", e);
        }
    }
}

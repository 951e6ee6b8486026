/*
 * main wires both ends of the job flow on one in-process broker. A JobHandler on cluster "workers"
 * serves uri "reverse", and a JobController sends it one Request per argument, with callbacks that
 * print heartbeats and results. A latch sized to the argument count holds main until every result
 * is printed; then the broker is closed and the JVM exits. JobHandlerTest reuses startKafka and
 * producer.
 */
package com.ellevel.job;

import static java.util.concurrent.TimeUnit.SECONDS;

import com.ellevel.job.model.Request;
import com.ellevel.kafka.producer.KafkaMessageCreatorAndSender;
import com.ellevel.kafka.producer.KafkaProducer;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;

/**
 * Starts a Kafka broker in-process, sends each argument as a job that reverses it in about 6 s, and
 * prints each heartbeat and result that comes back.
 */
public class JobExample {

  public static void main(String[] args) throws Exception {
    KafkaClusterTestKit kafka = startKafka();
    String bootstrap = kafka.bootstrapServers();
    ObjectMapper om = new ObjectMapper();

    JobHandler handler = new JobHandler(om, bootstrap, "workers", "node-1", 4);
    // The future completes on a delayed executor 6 s later, so each job outlasts its 1000 ms
    // heartbeat interval.
    handler.addHandler("reverse", new TypeReference<Request<String>>() {
    }, (request, ctx) -> handler.startAJob(request, ctx, r -> CompletableFuture.supplyAsync(
        () -> new StringBuilder(r.getData()).reverse().toString(), CompletableFuture.delayedExecutor(6, SECONDS))));

    // With no arguments the count is zero, and await returns at once.
    CountDownLatch done = new CountDownLatch(args.length);
    JobController controller = new JobController(om, new KafkaMessageCreatorAndSender(om, producer(bootstrap)),
        bootstrap, "example", "example", "example-replies", null, 4,
        beat -> System.out.println("heartbeat " + beat.getId()),
        result -> {
          System.out.println("result " + result.getId() + ": " + result.getResponse().getData());
          done.countDown();
        });
    for (int i = 0; i < args.length; i++) {
      // The ids are job-0, job-1 and so on, and the printed heartbeat and result lines carry them
      // back.
      controller.sendJob("workers", "reverse", new Request<>("job-" + i, 1000, args[i]));
    }
    done.await();
    kafka.close();
    // Exits explicitly rather than waiting for client threads to end.
    System.exit(0);
  }

  /**
   * Offsets topic replication is 1 because there is only one broker, and the zero rebalance delay
   * lets new consumer groups start at once; brokers are ready before this returns.
   */
  static KafkaClusterTestKit startKafka() throws Exception {
    KafkaClusterTestKit kafka = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
        .setNumBrokerNodes(1).setNumControllerNodes(1).setCombined(true).build())
        .setConfigProp("offsets.topic.replication.factor", "1")
        .setConfigProp("group.initial.rebalance.delay.ms", "0").build();
    kafka.format();
    kafka.startup();
    kafka.waitForReadyBrokers();
    return kafka;
  }

  static KafkaProducer<String, String> producer(String bootstrap) {
    return new KafkaProducer<>(Map.of(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrap),
        new StringSerializer(), new StringSerializer());
  }
}

// A stand-in for the Kubernetes API server, for the tests and the README's example: not a cluster.
package io.zennenex.aip.commons.kubernetes.stub

import java.io.File
import java.net.InetAddress
import java.nio.charset.StandardCharsets.UTF_8
import java.nio.file.Files
import java.time.Instant
import java.util.UUID
import java.util.concurrent.{ConcurrentHashMap, CopyOnWriteArrayList, TimeUnit}
import java.util.concurrent.atomic.AtomicLong

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import io.fabric8.kubernetes.api.model.{EventBuilder, NodeBuilder, Quantity}
import io.fabric8.kubernetes.api.model.apiextensions.CustomResourceDefinitionBuilder
import io.fabric8.kubernetes.client.server.mock.{KubernetesAttributesExtractor, KubernetesCrudDispatcher, KubernetesMockServer}
import io.fabric8.kubernetes.client.utils.Serialization
import io.fabric8.mockwebserver.Context
import io.fabric8.mockwebserver.crud.{Attribute, AttributeSet}
import io.fabric8.zjsonpatch.JsonPatch
import okhttp3.mockwebserver.{MockResponse, MockWebServer, RecordedRequest}
import okhttp3.{HttpUrl, Response, WebSocket, WebSocketListener}
import okio.ByteString

import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.duration._
import scala.concurrent.{Await, Future}

/**
 * A stand-in for the Kubernetes API server, for the tests and the README's example; it is no
 * cluster. It runs on fabric8's KubernetesMockServer with its CRUD store, and does the host's part
 * that the library's jobs need on top of it: /version, one Node for this machine and the
 * ServiceMonitor CRD, creates that answer 201 (409 for a taken name), patches and replaces that
 * replace the stored object, the scheduler's and the kubelet's part for Pods (the container's
 * command runs here under bash, bounded in time, and its output is the log), the Job, Deployment
 * and Service controllers' part, logs, exec, fieldSelector and watches.
 *
 * @param minor      minor version that /version answers
 * @param gitVersion gitVersion that /version answers
 */
class KubeApiServerStub(minor: String = sys.props.getOrElse("kube.stub.minor", "9"),
                        gitVersion: String = sys.props.getOrElse("kube.stub.gitVersion", "")) {

  /** Kept, so that the mock server's request log stays at warnings. */
  private val requestLog = java.util.logging.Logger.getLogger(classOf[MockWebServer].getName)
  requestLog.setLevel(java.util.logging.Level.WARNING)

  private val server = new KubernetesMockServer(new Context(Serialization.jsonMapper()), new MockWebServer(),
    new java.util.HashMap(), new StubDispatcher, false)

  /** Starts on 127.0.0.1 at the given port (0 takes a free one) and gives the URL. */
  def start(port: Int): String = {
    server.start(InetAddress.getByName("127.0.0.1"), port)
    url
  }

  def url: String = s"http://127.0.0.1:${server.getPort}"

  def shutdown(): Unit = server.shutdown()

  private class StubDispatcher extends KubernetesCrudDispatcher {
    private val mapper = Serialization.jsonMapper()
    private val extractor = new KubernetesAttributesExtractor
    private val watchers = new CopyOnWriteArrayList[(AttributeSet, WebSocket)]()
    private val logs = new ConcurrentHashMap[String, Future[String]]()
    private val versions = new AtomicLong()
    private var lastSecond = 0L
    private val commandTimeout = 5.seconds
    private val started = KubeApiServerStub.now
    private val nodeName = KubeApiServerStub.hostName
    private val nodeLabels = Map("kubernetes.io/hostname" -> nodeName, "kubernetes.io/os" -> "linux",
      "beta.kubernetes.io/os" -> "linux")

    store("/api/v1/nodes", thisNode())
    store("/apis/apiextensions.k8s.io/v1beta1/customresourcedefinitions", mapper.valueToTree[ObjectNode](
      new CustomResourceDefinitionBuilder()
        .withNewMetadata().withName("servicemonitors.monitoring.coreos.com").endMetadata()
        .withNewSpec().withGroup("monitoring.coreos.com").withVersion("v1").withScope("Namespaced")
        .withNewNames().withKind("ServiceMonitor").withListKind("ServiceMonitorList")
        .withPlural("servicemonitors").withSingular("servicemonitor").endNames()
        .endSpec().build()))

    override def dispatch(request: RecordedRequest): MockResponse = {
      val url = HttpUrl.parse("http://localhost" + request.getPath)
      val path = url.encodedPath
      val segments = url.pathSegments.asScala
      val podSub = segments.length > 2 && segments(segments.length - 3) == "pods"
      val method = request.getMethod.toUpperCase
      if (path == "/version") {
        json(200, s"""{"major":"1","minor":"$minor","gitVersion":"${if (gitVersion.isEmpty) s"v1.$minor.0" else gitVersion}",""" +
          s""""gitCommit":"","gitTreeState":"clean","buildDate":"$started","goVersion":"","compiler":"","platform":"linux/amd64"}""")
      } else if (method == "GET" && url.queryParameter("watch") == "true") {
        watch(extractor.extract(request.getPath))
      } else if (podSub && segments.last == "exec") {
        exec(path, url.queryParameterValues("command").asScala.toList)
      } else if (podSub && segments.last == "log") {
        log(path, Option(url.queryParameter("tailLines")).map(_.toInt))
      } else synchronized {
        lazy val body = mapper.readTree(request.getBody.readUtf8())
        method match {
          case "POST" => create(path, body.asInstanceOf[ObjectNode])
          case "PUT" => replace(path, _ => body.asInstanceOf[ObjectNode])
          // Every PATCH body is applied as a JSON Patch whatever its Content-Type, whereas the
          // real API server also takes merge and strategic merge patches, chosen by that header.
          case "PATCH" => replace(path, old => JsonPatch.apply(body, old).asInstanceOf[ObjectNode])
          case "DELETE" => delete(request.getPath)
          case _ => Option(url.queryParameter("fieldSelector")).map(list(request.getPath, _))
            .getOrElse(handleGet(request.getPath))
        }
      }
    }

    /** (namespace, kind, name) of an API path such as /apis/apps/v1/namespaces/ns/deployments/x. */
    private def parts(path: String): (Option[String], String, Option[String]) = {
      val segments = path.split("/").filter(_.nonEmpty)
      val rest = segments.drop(if (segments.head == "api") 2 else 3)
      if (rest.head == "namespaces" && rest.length > 2) (Some(rest(1)), rest(2), rest.lift(3))
      else (None, rest.head, rest.lift(1))
    }

    /** The stored entries that a path with its labelSelector names. */
    private def matching(pathAndQuery: String): List[(AttributeSet, String)] = {
      val query = extractor.extract(pathAndQuery)
      map.asScala.filter(_._1.matches(query)).toList
    }

    private def named(path: String): Option[(AttributeSet, ObjectNode)] =
      matching(path).headOption.map(e => e._1 -> mapper.readTree(e._2).asInstanceOf[ObjectNode])

    private def attributes(path: String, obj: JsonNode): AttributeSet = {
      val meta = obj.path("metadata")
      val own = List(new Attribute("name", meta.path("name").asText)) ++
        Option(meta.get("namespace")).map(ns => new Attribute("namespace", ns.asText)) ++
        meta.path("labels").fields.asScala.map(l => new Attribute("labels:" + l.getKey, l.getValue.asText))
      AttributeSet.merge(extractor.fromPath(path), new AttributeSet(own.asJava))
    }

    private def store(path: String, obj: ObjectNode): AttributeSet = {
      val key = attributes(path, obj)
      map.put(key, mapper.writeValueAsString(obj))
      key
    }

    private def create(path: String, obj: ObjectNode): MockResponse = {
      val (namespace, kind, _) = parts(path)
      val meta = obj.`with`("metadata")
      namespace.foreach(meta.put("namespace", _))
      val name = meta.path("name").asText
      if (namespace.exists(ns => named(s"/api/v1/namespaces/$ns").isEmpty)) {
        return status(404, "NotFound", s"""namespaces "${namespace.get}" not found""")
      }
      if (named(s"$path/$name").isDefined) {
        return status(409, "AlreadyExists", s"""$kind "$name" already exists""")
      }
      meta.put("uid", UUID.randomUUID.toString).put("creationTimestamp", KubeApiServerStub.now)
        .put("resourceVersion", versions.incrementAndGet.toString)
      kind match {
        case "services" => obj.`with`("spec").put("clusterIP", s"127.96.0.${versions.get % 250 + 1}")
        case "deployments" => meta.put("generation", 1)
        case "pods" => schedule(path, obj)
        case _ =>
      }
      syncStatus(kind, obj)
      notify("ADDED", store(path, obj), obj)
      val template = obj.path("spec").path("template")
      kind match {
        // Pods are made straight from the owner's template and named after the owner plus five
        // characters. They get no ownerReferences, and a Deployment gets none of the ReplicaSet
        // that Kubernetes puts in between. Later changes to replicas start or stop no Pods here.
        case "jobs" => createPods(namespace.get, name, template, 1)
        case "deployments" => createPods(namespace.get, name, template, obj.path("spec").path("replicas").asInt(1))
        case _ =>
      }
      json(201, mapper.writeValueAsString(obj))
    }

    /** The Job and Deployment controllers' part: Pods named after their owner, from its template. */
    private def createPods(namespace: String, owner: String, template: JsonNode, count: Int): Unit = {
      for (_ <- 1 to count) {
        val pod = mapper.createObjectNode().put("apiVersion", "v1").put("kind", "Pod")
        pod.set("metadata", template.path("metadata").deepCopy[JsonNode]())
        pod.`with`("metadata").put("name", s"$owner-${KubeApiServerStub.suffix()}")
        pod.set("spec", template.path("spec").deepCopy[JsonNode]())
        create(s"/api/v1/namespaces/$namespace/pods", pod)
      }
    }

    /** The scheduler's and the kubelet's part: a Pod whose nodeSelector fits this node runs here. */
    private def schedule(path: String, pod: ObjectNode): Unit = {
      val spec = pod.`with`("spec")
      val fits = spec.path("nodeSelector").fields.asScala.forall(s => nodeLabels.get(s.getKey).contains(s.getValue.asText))
      val name = pod.path("metadata").path("name").asText
      if (!fits) {
        pod.`with`("status").put("phase", "Pending")
        event(pod, "FailedScheduling", "0/1 nodes are available: 1 node(s) didn't match node selector.")
      } else {
        // Unlike a kubelet, this runs the container's command and args as a process on this host,
        // with the container's env added, not inside a container of the image. The Pulled event
        // always says the image is present. The phase stays Running after the command ends,
        // instead of turning Succeeded or Failed.
        spec.put("nodeName", nodeName)
        pod.`with`("status").put("phase", "Running").put("hostIP", "127.0.0.1")
        val container = spec.path("containers").path(0)
        val argv = (container.path("command").elements.asScala ++ container.path("args").elements.asScala).map(_.asText).toList
        logs.put(path + "/" + name, Future(new String(run(argv, env(container), errToOut = true)._2, UTF_8)))
        event(pod, "Scheduled", s"Successfully assigned $name to $nodeName")
        event(pod, "Pulled", s"""Container image "${container.path("image").asText}" already present on machine""")
        event(pod, "Created", s"Created container ${container.path("name").asText}")
        event(pod, "Started", s"Started container ${container.path("name").asText}")
      }
    }

    private def event(pod: JsonNode, reason: String, message: String): Unit = {
      val meta = pod.path("metadata")
      val namespace = meta.path("namespace").asText
      // Each event gets a timestamp at least one second after the previous one, so timestamps are
      // distinct and ordered. Real events carry the time they happened and may share a second.
      lastSecond = math.max(Instant.now.getEpochSecond, lastSecond + 1)
      val time = Instant.ofEpochSecond(lastSecond).toString
      val e = new EventBuilder()
        .withNewMetadata().withName(s"${meta.path("name").asText}.${versions.incrementAndGet.toHexString}")
        .withNamespace(namespace).withLabels(mapper.convertValue(meta.path("labels"), classOf[java.util.Map[String, String]]))
        .endMetadata()
        .withNewInvolvedObject().withKind("Pod").withApiVersion("v1").withNamespace(namespace)
        .withName(meta.path("name").asText).withUid(meta.path("uid").asText).endInvolvedObject()
        .withReason(reason).withMessage(message).withType(if (reason.startsWith("Failed")) "Warning" else "Normal")
        .withFirstTimestamp(time).withLastTimestamp(time).withCount(1)
        .withNewSource().withComponent("kubelet").withHost(nodeName).endSource()
        .build()
      create(s"/api/v1/namespaces/$namespace/events", mapper.valueToTree[ObjectNode](e))
    }

    private def env(container: JsonNode): Map[String, String] =
      container.path("env").elements.asScala.map(e => e.path("name").asText -> e.path("value").asText).toMap

    /** Runs argv here, bounded in time, and gives its exit code, stdout and stderr. */
    private def run(argv: List[String], env: Map[String, String], errToOut: Boolean): (Int, Array[Byte], Array[Byte]) = {
      if (argv.isEmpty) return (0, Array.empty, Array.empty)
      val out = File.createTempFile("stub-out", ".txt")
      val err = File.createTempFile("stub-err", ".txt")
      try {
        val builder = new ProcessBuilder(argv.asJava).redirectOutput(out).redirectError(err).redirectErrorStream(errToOut)
        builder.environment.putAll(env.asJava)
        val process = builder.start()
        // A command still running after five seconds is killed and reported with exit code 137,
        // whereas Kubernetes sets no such bound on a container.
        val code = if (process.waitFor(commandTimeout.toMillis, TimeUnit.MILLISECONDS)) process.exitValue else {
          process.destroyForcibly().waitFor()
          137
        }
        (code, Files.readAllBytes(out.toPath), Files.readAllBytes(err.toPath))
      } finally {
        out.delete()
        err.delete()
      }
    }

    /** Replaces a stored object, keeping a Deployment's generation and status in step with its spec. */
    private def replace(path: String, change: ObjectNode => ObjectNode): MockResponse = named(path) match {
      case None => status(404, "NotFound", s"${parts(path)._2} not found")
      case Some((key, old)) =>
        val kind = parts(path)._2
        val obj = change(old.deepCopy())
        val meta = obj.`with`("metadata")
        meta.put("resourceVersion", versions.incrementAndGet.toString)
        if (kind == "deployments") {
          val generation = old.path("metadata").path("generation").asLong(1)
          meta.put("generation", if (old.path("spec") == obj.path("spec")) generation else generation + 1)
        }
        syncStatus(kind, obj)
        map.remove(key)
        notify("MODIFIED", store(path, obj), obj)
        json(200, mapper.writeValueAsString(obj))
    }

    /** What fabric8 waits for on a scale: a Deployment's or a Job's status in step with its spec. */
    private def syncStatus(kind: String, obj: ObjectNode): Unit = kind match {
      // A Deployment is reported ready with all its replicas at once, whereas the real controller
      // counts only Pods that have become ready.
      case "deployments" =>
        val replicas = obj.path("spec").path("replicas").asInt(1)
        obj.`with`("status").put("observedGeneration", obj.path("metadata").path("generation").asLong)
          .put("replicas", replicas).put("updatedReplicas", replicas).put("readyReplicas", replicas)
          .put("availableReplicas", replicas)
      // A Job's active count is set to its parallelism and never changes, so no Job ever completes
      // here; in Kubernetes, the Job controller counts active, succeeded and failed Pods.
      case "jobs" => obj.`with`("status").put("active", obj.path("spec").path("parallelism").asInt(1))
      case _ =>
    }

    private def delete(pathAndQuery: String): MockResponse = {
      val gone = matching(pathAndQuery)
      gone.foreach { case (key, value) =>
        map.remove(key)
        notify("DELETED", key, mapper.readTree(value))
      }
      if (gone.isEmpty) status(404, "NotFound", "not found")
      else json(200, """{"kind":"Status","apiVersion":"v1","metadata":{},"status":"Success"}""")
    }

    /** A list filtered by a fieldSelector such as involvedObject.name=x,reason!=y. */
    private def list(pathAndQuery: String, selector: String): MockResponse = {
      val terms = selector.split(",").filter(_.nonEmpty).map { term =>
        val Array(field, value) = term.split("!?==?", 2)
        (field.split("\\.").foldLeft("")(_ + "/" + _), value, term.contains("!="))
      }
      val items = matching(pathAndQuery).map(e => mapper.readTree(e._2))
        .filter(item => terms.forall { case (pointer, value, negated) => (item.at(pointer).asText == value) != negated })
      json(200, s"""{"apiVersion":"v1","kind":"List","metadata":{},"items":[${
        items.map(mapper.writeValueAsString).mkString(",")}]}""")
    }

    private def watch(query: AttributeSet): MockResponse = new MockResponse().withWebSocketUpgrade(new WebSocketListener {
      override def onOpen(webSocket: WebSocket, response: Response): Unit = watchers.add(query -> webSocket)

      override def onClosing(webSocket: WebSocket, code: Int, reason: String): Unit = {
        watchers.removeIf(_._2 == webSocket)
        webSocket.close(code, reason)
      }

      override def onFailure(webSocket: WebSocket, t: Throwable, response: Response): Unit =
        watchers.removeIf(_._2 == webSocket)
    })

    private def notify(change: String, key: AttributeSet, obj: JsonNode): Unit = watchers.asScala
      .filter(w => key.matches(w._1))
      .foreach(_._2.send(s"""{"type":"$change","object":${mapper.writeValueAsString(obj)}}"""))

    /** Exec in Kubernetes' channel protocol: stdout on 1, stderr on 2, the Status on 3, then close. */
    private def exec(path: String, argv: List[String]): MockResponse = {
      val podPath = path.stripSuffix("/exec")
      val pod = synchronized(named(podPath))
      if (pod.isEmpty) return podNotFound(podPath)
      val podEnv = env(pod.get._2.path("spec").path("containers").path(0))
      new MockResponse().withWebSocketUpgrade(new WebSocketListener {
        override def onOpen(webSocket: WebSocket, response: Response): Unit = {
          val (code, out, err) = run(argv, podEnv, errToOut = false)
          def send(channel: Int, bytes: Array[Byte]): Unit =
            if (bytes.nonEmpty) webSocket.send(ByteString.of(channel.toByte +: bytes: _*))
          send(1, out)
          send(2, err)
          send(3, (if (code == 0) """{"metadata":{},"status":"Success"}""" else
            s"""{"metadata":{},"status":"Failure","message":"command terminated with non-zero exit code: $code",""" +
              s""""reason":"NonZeroExitCode","details":{"causes":[{"reason":"ExitCode","message":"$code"}]}}""")
            .getBytes(UTF_8))
          webSocket.close(1000, "")
        }
      })
    }

    private def log(path: String, tailLines: Option[Int]): MockResponse = {
      val podPath = path.stripSuffix("/log")
      if (synchronized(named(podPath)).isEmpty) return podNotFound(podPath)
      // The log exists only once the command has ended and is sent as one body, with follow
      // ignored, whereas the real server streams a container's log while it runs.
      val text = Option(logs.get(podPath)).map(Await.result(_, commandTimeout + 2.seconds)).getOrElse("")
      val lines = text.split("(?<=\n)")
      new MockResponse().setResponseCode(200).setBody(tailLines.map(lines.takeRight(_)).getOrElse(lines).mkString)
    }

    private def thisNode(): ObjectNode = {
      val memory = Files.readAllLines(new File("/proc/meminfo").toPath).asScala.find(_.startsWith("MemTotal:"))
        .map(_.replaceAll("\\D", "") + "Ki").getOrElse("0")
      val resources = Map("cpu" -> Runtime.getRuntime.availableProcessors.toString, "memory" -> memory, "pods" -> "110")
        .mapValues(new Quantity(_)).asJava
      mapper.valueToTree[ObjectNode](new NodeBuilder()
        .withNewMetadata().withName(nodeName).withLabels(nodeLabels.asJava)
        .withCreationTimestamp(started).endMetadata()
        .withNewStatus()
        .addNewCondition().withType("Ready").withStatus("True").withReason("KubeletReady").endCondition()
        .withNewNodeInfo().withOperatingSystem("linux").withArchitecture(sys.props("os.arch"))
        .withKernelVersion(sys.props("os.version")).withOsImage(sys.props("os.name"))
        .withKubeletVersion(s"v1.$minor.0").endNodeInfo()
        .withCapacity(resources).withAllocatable(resources)
        .endStatus().build())
    }

    private def podNotFound(podPath: String): MockResponse =
      status(404, "NotFound", s"""pods "${parts(podPath)._3.get}" not found""")

    private def json(code: Int, body: String): MockResponse =
      new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body)

    private def status(code: Int, reason: String, message: String): MockResponse = json(code,
      s"""{"kind":"Status","apiVersion":"v1","metadata":{},"status":"Failure","message":"${
        message.replace("\"", "\\\"")}","reason":"$reason","code":$code}""")
  }
}

object KubeApiServerStub {

  private[stub] def hostName: String =
    scala.util.Try(InetAddress.getLocalHost.getHostName.toLowerCase).getOrElse("localhost")

  /** The current time to the second, as Kubernetes writes timestamps. */
  private[stub] def now: String = Instant.now.toString.take(19) + "Z"

  private[stub] def suffix(): String =
    scala.util.Random.alphanumeric.filter(c => c.isDigit || c.isLower).take(5).mkString

  /** Starts the stand-in on the port given as the first argument (0 takes a free one). */
  def main(args: Array[String]): Unit = {
    val stub = new KubeApiServerStub()
    println(s"Kubernetes API server stand-in listening on ${stub.start(args.headOption.getOrElse("0").toInt)}")
    Thread.currentThread.join()
  }
}

/*
 * Builds and pools fabric8 Kubernetes clients keyed by cluster settings, so equal settings share
 * one client. getClient creates a client on first use through the cache loader, and eviction or
 * invalidate closes it through the removal listener.
 */
package io.zennenex.aip.commons.kubernetes.cluster

import java.io.File

import com.google.common.cache.{CacheBuilder, CacheLoader, LoadingCache, RemovalListener, RemovalNotification}
import io.fabric8.kubernetes.client.{Config, ConfigBuilder, DefaultKubernetesClient, NamespacedKubernetesClient}
import io.zennenex.aip.commons.basic.log.Logging

/**
 * Serves as the cache key, so two confs share an entry only when all five fields are equal; null
 * cert paths are skipped when the client is built.
 */
case class ClusterConf(k8sApiServer: String, namespace: String, caCertFile: String = null, clientCertFile: String = null, clientKeyFile: String = null)

private[cluster] object KubeClientPool extends Logging {
  implicit final class ConfigurableConfigBuilder(val configBuilder: ConfigBuilder) extends AnyVal {
    // Applies the configurator only when the given path names an existing regular file.
    def withFile(file: String)(configurator: (String, ConfigBuilder) => ConfigBuilder): ConfigBuilder = {
      logInfo(s"The configured cert file is $file")
      if (file != null) {
        val f = new File(file)
        if (f.isFile) {
          configurator(file, configBuilder)
        }
      }
      configBuilder
    }
  }
  /**
   * Past 1000 distinct confs Guava evicts entries, and each eviction closes that client even if a
   * caller still holds it.
   */
  private val cache: LoadingCache[ClusterConf, NamespacedKubernetesClient] = CacheBuilder.newBuilder()
    .maximumSize(1000)
    .removalListener(new RemovalListener[ClusterConf, NamespacedKubernetesClient] {
      override def onRemoval(removal: RemovalNotification[ClusterConf, NamespacedKubernetesClient]): Unit = {
        removal.getValue.close()
      }
    }).build(new CacheLoader[ClusterConf, NamespacedKubernetesClient] {
      // A cert path is applied only when it names an existing file, so a wrong path is silently
      // ignored.
      override def load(conf: ClusterConf): NamespacedKubernetesClient = {
        val config: Config = new ConfigBuilder()
          .withMasterUrl(conf.k8sApiServer)
          .withWebsocketPingInterval(0)
          .withApiVersion("v1")
          .withNamespace(conf.namespace)
          .withFile(conf.caCertFile)((file, builder) => builder.withCaCertFile(file))
          .withFile(conf.clientCertFile)((file, builder) => builder.withClientCertFile(file))
          .withFile(conf.clientKeyFile)((file, builder) => builder.withClientKeyFile(file))
          .build
        new DefaultKubernetesClient(config)
      }
    })

  /**
   * A miss runs load; a failure there reaches the caller wrapped in Guava's exception.
   */
  def getClient(conf: ClusterConf): NamespacedKubernetesClient = cache.get(conf)

  /**
   * Drops the conf's client from the pool, so the removal listener closes it and the next
   * getClient builds a fresh one.
   */
  def invalidate(conf: ClusterConf): Unit = cache.invalidate(conf)

}

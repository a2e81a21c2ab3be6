/*
 * Routes Kubernetes events from a fabric8 watch to per-application callbacks. Sessions register a
 * callback under an app tag, and each delivered event's value for the configured label picks the
 * callback, which runs on the client's watch thread. Events lacking that label, or carrying an
 * unregistered tag, are dropped.
 */
package io.zennenex.aip.commons.kubernetes

import io.fabric8.kubernetes.api.model.{Event, Pod}
import io.fabric8.kubernetes.client.Watcher.Action
import io.fabric8.kubernetes.client.{KubernetesClientException, Watcher}
import io.zennenex.aip.commons.basic.log.Logging
import io.zennenex.aip.commons.kubernetes.EventWatcher.CallBackFunction
import io.zennenex.aip.commons.kubernetes.cluster.KubeCluster

object EventWatcher {
  type CallBackFunction = Event => Unit
}

/**
  * callback mechanism
  */
class EventWatcher(cluster: KubeCluster, label: String) extends Watcher[Event] with Logging {

  /**
   * The action is ignored, so added, modified and deleted events all reach the same callback.
   */
  override def eventReceived(action: Action, event: Event): Unit = {
    val callback: Option[CallBackFunction] = getCallback(event)
    if (callback.isDefined) {
      callback.get.apply(event)
    }
  }

  override def onClose(e: KubernetesClientException): Unit = {
    logInfo(s"Event Watcher closed.", e)
  }

  /**
   * Registering an existing tag again replaces its earlier callback.
   */
  def registerSession(appTag: String, callback: CallBackFunction): Unit = {
    callbacks.put(appTag, callback)
  }

  // Concurrent, as sessions register while the client's watch thread looks callbacks up.
  private val callbacks = scala.collection.concurrent.TrieMap[String, CallBackFunction]()

  // The value of the event's `label` label is the app tag a callback was registered under
  private def getCallback(event: Event): Option[CallBackFunction] = {
    val labels: java.util.Map[String, String] = event.getMetadata.getLabels
    // Metadata labels can be null, which is checked before lookup.
    if (labels != null && labels.containsKey(label)) {
      callbacks.get(labels.get(label))
    } else None
  }

  /**
   * Lists pods carrying all of the event's labels and returns the first, or None when none match.
   */
  private def getPodOfEvent(event: Event): Option[Pod] = {
    val labels: java.util.Map[String, String] = event.getMetadata.getLabels
    val pods = cluster.getK8sClient().pods()
      .withLabels(labels).list()
    if (pods.getItems != null && !pods.getItems.isEmpty) {
      Option(pods.getItems.get(0))
    } else None
  }
}

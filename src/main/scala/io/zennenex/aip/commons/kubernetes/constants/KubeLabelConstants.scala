/*
 * Collects label key strings as final constants, all under one shared dotted prefix, so code that
 * writes labels and code that selects by them use identical spellings.
 */
package io.zennenex.aip.commons.kubernetes.constants

object KubeLabelConstants {

    final val KubeAppName = "aip.kube.app.name"
    final val KubeAppService = "aip.kube.app.service"
    final val KubeAppServiceVersion = "aip.kube.app.service.version"
    final val KubeAppGeneralDeploy = "aip.kube.app.general.deploy"
    final val GPUPodLabel = "aip.kube.app.gpu"
    final val AppTypeLabel = "aip.kube.app.type"
    final val AppOwnerLabel = "aip.kube.app.owner"
    final val AppId = "aip.kube.app.id"

}

/*
 * Names the three image pull policies as wrapped strings, compared by their name value.
 */
package io.zennenex.aip.commons.kubernetes.enum

case class ImagePullPolicy(name: String)

object ImagePullPolicy extends Serializable {

    val IfNotPresent = ImagePullPolicy("IfNotPresent")
    val Never = ImagePullPolicy("Never")
    val Always = ImagePullPolicy("Always")
}

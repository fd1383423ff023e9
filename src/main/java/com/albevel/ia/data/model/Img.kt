/*
 * Bundles one picture string with an optional Uri, title and Bitmap.
 */
package com.albevel.ia.data.model

import android.graphics.Bitmap
import android.net.Uri

data class Img(var pic : String?,
               var uri : Uri? = null,
               var title : String? = null,
               var bitmap: Bitmap? = null)

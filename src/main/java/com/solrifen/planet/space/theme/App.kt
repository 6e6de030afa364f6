/*
 * Sets up the Fresco image pipeline once, when the process starts and before any screen loads
 * images. It uses buffer memory chunks and the Java transcoder, with native code turned off.
 */
package com.solrifen.planet.space.theme

import android.app.Application

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.imagepipeline.core.ImageTranscoderType
import com.facebook.imagepipeline.core.MemoryChunkType

class App: Application() {
    override fun onCreate() {
        super.onCreate()
        val config = ImagePipelineConfig.newBuilder(this.applicationContext)
            .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
            .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
            .experiment()
            .setNativeCodeDisabled(true)
            .build()
        Fresco.initialize(this, config)
    }
}

package com.solrifen.theme.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.solrifen.theme.R

internal class AppAdapter(
    private val layoutId: Int = R.layout.screen,
    private val onItemClick: ((Int) -> Unit)
) : RecyclerView.Adapter<AppAdapter.Companion.VH>() {
    private val screens = listOf(
        "screen_1.webp",
        "screen_2.webp",
        "screen_3.webp",
        "screen_4.webp",
        "screen_5.webp"
    )

    companion object {
        class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val image: SimpleDraweeView = itemView.findViewById(R.id.screen)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context)
            .inflate(layoutId, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // The position indexes screens directly. getItemCount returns screens.size, so every bound
        // position is in range.
        holder.image.setImageURI("asset:///screens/" + screens[position])
        // The click captures the position at bind time. That is safe here because the list never
        // changes.
        holder.itemView.setOnClickListener { onItemClick(position) }
    }

    override fun getItemCount() = screens.size
}

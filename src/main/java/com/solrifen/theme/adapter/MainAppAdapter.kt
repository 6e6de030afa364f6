/*
 * Feeds the main grid. Position 0 is a header with the app's own actions and screenshot strip.
 * Each later position shows one MainData item, offset by one. Items arrive through setList.
 * Tapping an item passes its packageName to AppExecutors.openApp. The header's buttons route to
 * the privacy, share, uninstall, apply and rate actions.
 */
package com.solrifen.theme.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView
import com.solrifen.theme.MainView
import com.solrifen.theme.R
import com.solrifen.theme.utils.AppExecutors

internal class MainAppAdapter(private val view: MainView) : RecyclerView.Adapter<MainAppAdapter.Companion.VH>() {
    private val items: MutableList<MainData> = ArrayList()

    internal fun setList(list: List<MainData>) {
        // An empty list keeps the old items and only rebinds the header, so an empty result
        // doesn't blank the grid.
        if (list.isEmpty()) notifyItemChanged(0)
        else {
            items.clear()
            items.addAll(list)
            notifyDataSetChanged()
        }
    }

    // One extra item for the app header at position 0
    override fun getItemCount() = items.size + 1

    override fun onBindViewHolder(holder: VH, position: Int) {
        if (holder is AppH) holder.invalidate()
        else if (holder is MainH) {
            // Subtracting one skips the header. For example, position 3 shows items[2].
            val data = items[position - 1]
            holder.invalidate(data)
            holder.itemView.setOnClickListener {
                AppExecutors.openApp(view.ac, data.packageName)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // Any view type other than MAIN gets the header layout.
        return if (viewType != MAIN) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.app_view, parent, false)
            AppH(view, v)
        } else {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.app, parent, false)
            MainH(v)
        }
    }

    override fun getItemViewType(position: Int) = if (position == 0) APP else MAIN

    companion object {
        const val MAIN = 1
        const val APP = 2


        open class VH(itemView: View) : RecyclerView.ViewHolder(itemView)

        class MainH(itemView: View) : VH(itemView) {
            private val name: TextView = itemView.findViewById(R.id.name)
            private val screen: SimpleDraweeView = itemView.findViewById(R.id.screen)

            fun invalidate(data: MainData) {
                screen.setImageURI(data.url)
                name.text = data.title
            }
        }

        /**
         * Listeners are wired once, when the holder is created. Rebinding through invalidate only
         * refreshes the numbers and the strip.
         */
        class AppH(view: MainView, itemView: View) : VH(itemView) {
            private val privacy: TextView = itemView.findViewById(R.id.tv_privacy)
            private val rating: TextView = itemView.findViewById(R.id.tv_ratings)
            private val downloads: TextView = itemView.findViewById(R.id.tv_downloads)
            private val btn: Button = itemView.findViewById(R.id.bt_action)
            private val screenshots: RecyclerView = itemView.findViewById(R.id.app_screenshots)
            private val rate: ImageButton = itemView.findViewById(R.id.ret)
            private val uninstall: ImageButton = itemView.findViewById(R.id.dilit)
            private val share: ImageButton = itemView.findViewById(R.id.shear)

            init {
                // The strip uses AppAdapter's default layout. A tap opens the overlay at the same
                // screenshot.
                screenshots.adapter = AppAdapter(onItemClick = {
                    view.openView(it)
                })
                btn.setOnClickListener { AppExecutors.openApply(view) }
                privacy.setOnClickListener { AppExecutors.openPrivacy(view.ac) }
                share.setOnClickListener { AppExecutors.openShare(view.ac) }
                uninstall.setOnClickListener { AppExecutors.deleteApp(view.ac) }
                // Rate passes this app's own package name through the same openApp call that grid
                // items use.
                rate.setOnClickListener { AppExecutors.openApp(view.ac, view.ac.packageName) }
            }

            fun invalidate() {
                // rating and dlCount are read again on every bind, so error's notifyItemChanged(0)
                // picks up their current values.
                rating.text = AppExecutors.rating.toString()
                downloads.text = AppExecutors.dlCount.toString() + "+"
                screenshots.adapter?.notifyDataSetChanged()
            }
        }
    }
}

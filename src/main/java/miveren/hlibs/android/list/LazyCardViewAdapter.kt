package miveren.hlibs.android.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** An adapter over mDataset, which its caller edits: each item inflates layout and is bound by bind. */
class LazyCardViewAdapter<T>(private val layout: Int, private val bind: (View, T) -> Unit) :
    RecyclerView.Adapter<LazyCardViewAdapter.Holder>() {

    val mDataset = ArrayList<T>()

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(layout, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) = bind(holder.itemView, mDataset[position])

    override fun getItemCount() = mDataset.size
}

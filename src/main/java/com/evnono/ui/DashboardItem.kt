package com.evnono.ui

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import com.evnono.R

import kotlinx.android.synthetic.main.item_dashboard.view.*

class DashboardItem(ctx: Context, attrs: AttributeSet?) : LinearLayout(ctx, attrs) {
    init {
        val inflater = ctx.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.item_dashboard, this)
        // Index 0 of DashboardItem is read as the icon and index 1 as the title. If either is
        // absent, the layout's own value stays.
        val attributes: TypedArray = getContext().obtainStyledAttributes(attrs, R.styleable.DashboardItem)

        val titleText = attributes.getText(1)
        val iconDrawable = attributes.getDrawable(0)
        attributes.recycle()


        iconDrawable?.let {
            image?.setImageDrawable(iconDrawable)
        }

        titleText?.let {
            title?.text = titleText
        }
    }
}

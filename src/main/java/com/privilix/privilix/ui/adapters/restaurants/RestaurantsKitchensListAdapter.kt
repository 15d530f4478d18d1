/*
 * Renders a mixed search list in which each element's class picks its row: a String becomes a
 * header, and Restaurant, RestaurantKitchens, RestaurantTypes and RestaurantCompilation each get
 * their own holder. getItemViewType maps the class to a type constant, onCreateViewHolder inflates
 * a layout for that constant, and onBindViewHolder casts the element at the same position back to
 * that class. While the list is empty, the row count and type come from EmptyRecyclerViewAdapter,
 * which is given a not-found message and an icon. setRubrics swaps in a new list, and row clicks
 * go to the optional listener.
 */
package com.privilix.privilix.ui.adapters.restaurants

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.privilix.privilix.R
import com.privilix.privilix.entities.restaurants.Restaurant
import com.privilix.privilix.entities.restaurants.RestaurantCompilation
import com.privilix.privilix.entities.restaurants.RestaurantKitchens
import com.privilix.privilix.entities.restaurants.RestaurantTypes
import com.privilix.privilix.ui.adapters.EmptyRecyclerViewAdapter

/**
 * restaurants is a var so that setRubrics can replace it. The listener may be null, and every
 * click handler checks it before calling.
 */
class RestaurantsKitchensListAdapter(private var restaurants : ArrayList<Any>, private val restaurantTypesListener : RestaurantTypesListener?) : EmptyRecyclerViewAdapter("К сожалению запрашиваемый ресторан не найден. Вы можете написать консьержу в чат", R.drawable.icon_nonews) {
    companion object {
        /**
         * Each constant is matched in getItemViewType, onCreateViewHolder and onBindViewHolder, so
         * a new row kind needs a branch in all three.
         */
        private const val TYPE_HEADER: Int = 0x0100
        private const val TYPE_KITCHEN: Int = 0x0200
        private const val TYPE_RESTAURANT: Int = 0x0300
        private const val TYPE_TYPE: Int = 0x0400
        private const val TYPE_COMPILATION: Int = 0x0500
    }

    /**
     * onSearchClick receives the id and name of a kitchen, type or compilation row.
     * onRestaurantClick is used only for Restaurant rows.
     */
    public interface RestaurantTypesListener {
        fun onSearchClick(id: String, name: String)
        fun onRestaurantClick(id: String, name: String)
    }

    /**
     * Four of the five types inflate item_restaurant_search, and only headers use item_header. Any
     * other viewType goes to the base class, which creates the empty-state row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Здесь вместо сохранения инфлейтера в переменную (и кэша)
        // воспользуемся методом from()
        when (viewType) {
            TYPE_KITCHEN -> {
                var view = LayoutInflater.from(parent.context).inflate(R.layout.item_restaurant_search, parent, false)
                return KitchensViewHolder(view)
            }
            TYPE_HEADER -> {
                var view = LayoutInflater.from(parent.context).inflate(R.layout.item_header, parent, false)
                return HeaderViewHolder(view)
            }
            TYPE_RESTAURANT -> {
                var view = LayoutInflater.from(parent.context).inflate(R.layout.item_restaurant_search, parent, false)
                return RestaurantsViewHolder(view)
            }
            TYPE_TYPE -> {
                var view = LayoutInflater.from(parent.context).inflate(R.layout.item_restaurant_search, parent, false)
                return TypesViewHolder(view)
            }
            TYPE_COMPILATION -> {
                var view = LayoutInflater.from(parent.context).inflate(R.layout.item_restaurant_search, parent, false)
                return CompilationsViewHolder(view)
            }
            else -> return super.onCreateViewHolder(parent, viewType)
        }
    }

    /**
     * Binds a header String into tv_header. Header rows have no click listener.
     */
    private inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvHeader: TextView

        init {
            tvHeader = itemView.findViewById(R.id.tv_header)
        }

        public fun setHeader(header: String?) {
            tvHeader.text = header
        }
    }

    /**
     * The empty-state holder is bound by the base class. For other holders, each cast trusts that
     * getItemViewType chose the type from the class of the same element. If the list changes
     * between the two calls without a notify, the cast can throw.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is EmptyRecyclerViewAdapter.EmptyViewHolder) {
            super.onBindViewHolder(holder, position)
        } else {
            when (holder.itemViewType) {
                TYPE_HEADER -> {
                    var headerHolder = holder as HeaderViewHolder
                    headerHolder.setHeader(restaurants.get(position) as String)
                }
                TYPE_RESTAURANT -> {
                    var restaurantHolder = holder as RestaurantsViewHolder
                    restaurantHolder.setName(restaurants.get(position) as Restaurant)
                }
                TYPE_KITCHEN -> {
                    var kitchenHolder = holder as KitchensViewHolder
                    kitchenHolder.setName(restaurants.get(position) as RestaurantKitchens)
                }
                TYPE_TYPE -> {
                    var typesHolder = holder as TypesViewHolder
                    typesHolder.setName(restaurants.get(position) as RestaurantTypes)
                }
                TYPE_COMPILATION -> {
                    var compilationHolder = holder as CompilationsViewHolder
                    compilationHolder.setName(restaurants.get(position) as RestaurantCompilation)
                }
            }
        }
    }

    /**
     * A list of size 0 defers to the base class for the count. Otherwise every element is one row,
     * so ["Кухни", kitchenA, kitchenB] gives 3.
     */
    override fun getItemCount() = if (restaurants.size<=0) {
        super.getItemCount()
    } else {
        restaurants.size
    }

    /**
     * The checks run in order and the first match wins. For ["Кухни", kitchenA], position 0 gives
     * TYPE_HEADER and position 1 gives TYPE_KITCHEN. An element of any other class falls through
     * to the base type, as does every position when the list is empty.
     */
    override fun getItemViewType(pos: Int): Int {
        if (restaurants.size>0) {
            if (restaurants.get(pos) is String) {
                return TYPE_HEADER
            } else if (restaurants.get(pos) is Restaurant) {
                return TYPE_RESTAURANT
            } else if (restaurants.get(pos) is RestaurantKitchens) {
                return TYPE_KITCHEN
            } else if (restaurants.get(pos) is RestaurantTypes) {
                return TYPE_TYPE
            } else if (restaurants.get(pos) is RestaurantCompilation) {
                return TYPE_COMPILATION
            }
            return super.getItemViewType(pos)
        } else {
            return super.getItemViewType(pos)
        }
    }

    /**
     * The adapter keeps the caller's list reference rather than a copy, so later changes to that
     * list show up here. notifyDataSetChanged then rebinds every row.
     */
    fun setRubrics(restaurants: ArrayList<Any>) {
        this.restaurants = restaurants
        setShow(true)
        notifyDataSetChanged()
    }

    public inner class CompilationsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView

        init {
            tvName = itemView.findViewById(R.id.tv_name)
        }

        /**
         * The listener is set on every bind, which replaces the previous one, so a recycled view
         * reports the item it currently shows.
         */
        fun setName(restaurantCompilation: RestaurantCompilation) {
            tvName.text = restaurantCompilation.name

            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (restaurantTypesListener!=null) {
                        restaurantTypesListener.onSearchClick(restaurantCompilation.id, restaurantCompilation.name)
                    }
                }

            })
        }
    }

    public inner class KitchensViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView

        init {
            tvName = itemView.findViewById(R.id.tv_name)
        }

        /**
         * Reports the kitchen's own id and name through onSearchClick. Compilations and types use
         * the same path.
         */
        fun setName(restaurantKitchens: RestaurantKitchens) {
            tvName.text = restaurantKitchens.name

            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (restaurantTypesListener!=null) {
                        restaurantTypesListener.onSearchClick(restaurantKitchens.id, restaurantKitchens.name)
                    }
                }

            })
        }
    }

    public inner class TypesViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView

        init {
            tvName = itemView.findViewById(R.id.tv_name)
        }

        /**
         * Shows only the type name. A click forwards the type's id and name to onSearchClick.
         */
        fun setName(restaurantTypes: RestaurantTypes) {
            tvName.text = restaurantTypes.name

            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (restaurantTypesListener!=null) {
                        restaurantTypesListener.onSearchClick(restaurantTypes.id, restaurantTypes.name)
                    }
                }

            })
        }
    }

    /**
     * This is the only holder that also fills tv_address. It calls onRestaurantClick instead of
     * onSearchClick.
     */
    public inner class RestaurantsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView
        private val tvAddress: TextView

        init {
            tvName = itemView.findViewById(R.id.tv_name)
            tvAddress = itemView.findViewById(R.id.tv_address)
        }

        fun setName(restaurant: Restaurant) {
            tvName.text = restaurant.name
            tvAddress.text = restaurant.address

            // The click captures this bind's restaurant, so the id and name it sends match the
            // displayed row.
            itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (restaurantTypesListener!=null) {
                        restaurantTypesListener.onRestaurantClick(restaurant.id, restaurant.name)
                    }
                }

            })
        }
    }
}

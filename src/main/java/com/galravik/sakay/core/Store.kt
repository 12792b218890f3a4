/*
 * Runs a single-state store. transact applies transactions one after another to the current
 * DefaultDatabase, then asks every subscriber to query props from the new state and render them.
 * Entities live flat in entityDB under Ref keys, and denormalize rebuilds them for views. Side
 * effects and mutations share one apply signature. The only difference is that a mutation can
 * become the prev passed to render.
 */
package com.galravik.sakay.core

import com.galravik.sakay.models.geo.Place
import com.galravik.sakay.models.geo.PlaceRef
import com.galravik.sakay.models.geo.PlaceWrapper

/**
 * Anything the store's transact takes. A transaction gives the state that follows it; a side
 * effect does its work on the way and may apply further transactions.
 */
interface Transaction {
    /**
     * Returns the next state; returning db unchanged changes nothing.
     */
    fun apply(db: DefaultDatabase<AppData>): DefaultDatabase<AppData>
}

/**
 * A transaction that changes the state. Subscribers are rendered with the last one applied.
 */
interface Mutation : Transaction

/**
 * A key of an entity in the entity database.
 */
interface Ref

/**
 * Keys match by data-class equality, so two separately built PlaceWrapperRef(HOME) values find the
 * same entity.
 */
typealias EntityDB = Map<Ref, Any>

/**
 * The app's state: the data, whose entities are held as references, and the entities by reference.
 */
data class DefaultDatabase<T>(val data: T, val entityDB: EntityDB)

/**
 * subscriberId keys the subscriber in the store. query picks its props from the state, and render
 * gets those props with the last mutation applied, or null.
 */
interface StoreSubscriber<S, P> {
    val subscriberId: String
    fun query(db: S): P
    fun render(prev: Mutation?, props: P)
}

/**
 * A place wrapper reference gives its wrapper with its place resolved (null when it has none);
 * any other reference gives its entity.
 */
fun EntityDB.denormalize(ref: Ref): Any? = when (val entity = this[ref]) {
    is PlaceWrapper -> entity.copy(place = entity.placeRef?.let { this[it] as Place? })
    else -> entity
}

/**
 * The cast throws when a ref has no Place stored, so every history ref needs its place in
 * entityDB.
 */
fun EntityDB.denormalize(refs: List<PlaceRef>): List<Place> = refs.map { this[it] as Place }

class Store(var state: DefaultDatabase<AppData>) {
    /**
     * A LinkedHashMap renders subscribers in subscription order. Subscribing again under an
     * existing id keeps that id's original place in the order.
     */
    private val subscribers = LinkedHashMap<String, StoreSubscriber<DefaultDatabase<AppData>, *>>()

    /**
     * Adds the subscriber, or replaces the one with its id, without rendering it.
     */
    fun subscribe(subscriber: StoreSubscriber<DefaultDatabase<AppData>, *>) {
        subscribers[subscriber.subscriberId] = subscriber
    }

    fun unsubscribe(subscriber: StoreSubscriber<DefaultDatabase<AppData>, *>) {
        subscribers.remove(subscriber.subscriberId)
    }

    /**
     * One transaction gives one render round.
     */
    fun dispatch(transaction: Transaction) = transact(listOf(transaction))

    /**
     * Applies the transactions in order, then renders each subscriber once with the last mutation.
     */
    fun transact(transactions: List<Transaction>) {
        // last stays null when no mutation is applied. An empty list still renders every
        // subscriber, which re-renders them against state that was set directly.
        var last: Mutation? = null
        transactions.forEach {
            // Each transaction sees the state left by the one before it. If one throws, the
            // earlier changes stay in state and no subscriber is rendered.
            state = it.apply(state)
            if (it is Mutation) last = it
        }
        // Copying the subscribers first lets a render subscribe or unsubscribe without disturbing
        // this loop.
        subscribers.values.toList().forEach { it.renderState(last) }
    }

    /**
     * The type parameter P ties query's result to render's argument, which the star-projected map
     * entries hide.
     */
    private fun <P> StoreSubscriber<DefaultDatabase<AppData>, P>.renderState(prev: Mutation?) =
        render(prev, query(state))
}

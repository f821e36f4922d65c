/*
 * Orders many unrelated value types through one Comparator, with the kind given at construction
 * choosing the ordering rule in compare. Kinds 5 and 8 build their ordering from other
 * KeyComparator instances of kinds 7 and 8 and from shared SortOrders orderings. Every branch
 * casts both arguments to the type it expects, so mixing types or passing the wrong kind throws a
 * ClassCastException. Several branches subtract ints, so their result only gives a sign.
 */
package app.sort

import androidx.compose.ui.node.a_2

import chart.DataPoint

import collect.Chains
import collect.CompareChain
import collect.Order

import media.TrackFormat

import nodes.PropertyKeys
import nodes.TreeNode

import ranges.Span

import ranking.RankedItem

import state.OrderedEntry

import timeline.ScheduledEntry
import timeline.TimedEntry

import java.util.Collections
import java.util.Comparator

// kind picks the ordering that compare() applies.
class KeyComparator(@JvmField val kind: Int) : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        when (kind) {
            // Kind 0 sorts by weight, heaviest first. For weights 3 and 7, it returns 7 - 3 = 4,
            // placing the 7 first.
            0 -> {
                val first = a as TrackFormat
                return (b as TrackFormat).weight - first.weight
            }

            // Kind 1 puts -1 before every other value and sorts the rest ascending. For example,
            // (-1, 5) gives -1 and (5, -1) gives 1.
            1 -> {
                a as Int; b as Int
                return if (a == -1) {
                    if (b == -1) 0 else -1
                } else if (b == -1) {
                    1
                } else a - b
            }

            2 -> {
                a as Int?; b as Int?
                // The ordering is read, but the values always count as equal.
                val order: Order = SortOrders.formatOrder
                return 0
            }

            // Kind 3 compares lists by the rank of their first entry, so an empty list throws.
            3 -> {
                @Suppress("UNCHECKED_CAST")
                return java.lang.Integer.compare(
                    (a as List<TrackEntry>)[0].rank,
                    (b as List<TrackEntry>)[0].rank
                )
            }

            // Kind 4 takes the largest element of each list by natural order and compares those
            // two.
            4 -> {
                @Suppress("UNCHECKED_CAST")
                a as List<RankedTrack>; b as List<RankedTrack>
                return Collections.max(a).compareWith(Collections.max(b))
            }

            // Kind 5 starts with the basics of each list's best candidate under kind 7. It then
            // compares list sizes, and then each list's best candidate under kind 8.
            5 -> {
                @Suppress("UNCHECKED_CAST")
                a as List<Candidate>; b as List<Candidate>
                return CompareChain.startWith(
                    Candidate.compareBasics(
                        Collections.max(a, KeyComparator(7)),
                        Collections.max(b, KeyComparator(7))
                    )
                )
                    .compare(a.size, b.size)
                    .compare(
                        Collections.max(a, KeyComparator(8)),
                        Collections.max(b, KeyComparator(8)),
                        KeyComparator(8)
                    ).result()
            }

            6 -> {
                @Suppress("UNCHECKED_CAST")
                return ((a as List<ScoredTrack>)[0]).compareWith(
                    (b as List<ScoredTrack>)[0]
                )
            }

            7 -> {
                return Candidate.compareBasics(a as Candidate, b as Candidate)
            }

            8 -> {
                // The direction is chosen from a's flags alone, so a candidate out of bounds or
                // unsupported reverses the area and second rate comparisons.
                a as Candidate; b as Candidate
                val order: Order = if (a.withinBounds && a.supported) {
                    SortOrders.formatOrder
                } else {
                    SortOrders.formatOrder.reversed()
                }
                // Rate is compared first, reversed when a prefers the lowest value and otherwise
                // in fallback order.
                return Chains.start.compare(
                    a.rate,
                    b.rate,
                    if (a.options.preferLowest) SortOrders.formatOrder.reversed() else SortOrders.fallbackOrder
                )
                    .compare(a.area, b.area, order)
                    .compare(a.rate, b.rate, order)
                    .result()
            }

            9 -> {
                return (a as DataPoint).index - (b as DataPoint).index
            }

            10 -> {
                a as DataPoint; b as DataPoint
                return a.value.compareTo(b.value)
            }

            11 -> {
                a as OrderedEntry; b as OrderedEntry
                return a.order.compareTo(b.order)
            }

            // Kind 12 puts shorter arrays first, then orders by the first differing byte as a
            // signed value. For [1, 2] against [1, -1], it returns 2 - (-1) = 3.
            12 -> {
                a as ByteArray; b as ByteArray
                if (a.size != b.size) return a.size - b.size
                for (j in a.indices) {
                    if (a[j] != b[j]) return a[j] - b[j]
                }
                return 0
            }

            // Kind 13 sorts by rank, highest first.
            13 -> {
                a as RankedItem; b as RankedItem
                return Integer.compare(b.rank, a.rank)
            }

            14 -> {
                a as ScheduledEntry; b as ScheduledEntry
                return Integer.compare(a.task.priority, b.task.priority)
            }

            15 -> {
                a as TimedEntry; b as TimedEntry
                return java.lang.Long.compare(a.timestamp, b.timestamp)
            }

            16 -> {
                a as a_2; b as a_2
                val v: Float = a.L.o.L
                val vM: Float = b.L.o.L
                // The == test counts 0f and -0f as equal and sends them to the r() tie-break,
                // though compareTo would order them. NaN fails == and goes to compareTo.
                val f = v == vM
                return if (f) {
                    a.r().compareTo(b.r())
                } else {
                    v.compareTo(vM)
                }
            }

            // Kind 17 uses a missing sortOrder property as 0, so nodes without one sort among
            // nodes with order 0.
            17 -> {
                a as TreeNode; b as TreeNode
                val a1: Float = ((a.config().props.get(PropertyKeys.sortOrder) ?: 0f) as Number).toFloat()
                val b1: Float = ((b.config().props.get(PropertyKeys.sortOrder) ?: 0f) as Number).toFloat()
                return a1.compareTo(b1)
            }

            else -> {
                // Sorts spans by their length, end minus start, shortest first. A span from 2 to 5
                // against one from 0 to 10 gives 3 - 10 = -7.
                a as Span; b as Span
                return (a.end as Number).toInt() - (a.start as Number).toInt() -
                    ((b.end as Number).toInt() - (b.start as Number).toInt())
            }
        }
    }
}

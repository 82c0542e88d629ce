// Stand-in for the maker's library com.manchac.dosis, which no registry serves.
package com.manchac.dosis.util.data;

/**
 * A label_queue row of a sorted batch, with its place in the batch.
 */
public class SortLabelQueueItem extends LabelQueueItem
{
    public int batchSort;
}

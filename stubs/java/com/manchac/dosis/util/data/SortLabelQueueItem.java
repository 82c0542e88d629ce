package com.manchac.dosis.util.data;

/**
 * Stand-in for the maker's library (not served by any registry): a label_queue row of a sorted
 * batch, with its place in the batch.
 */
public class SortLabelQueueItem extends LabelQueueItem
{
    public int batchSort;
}

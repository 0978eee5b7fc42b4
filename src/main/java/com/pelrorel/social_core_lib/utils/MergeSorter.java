package com.pelrorel.social_core_lib.utils;

import java.util.ArrayList;

/**
 * Class for sorting {@link java.util.ArrayList} collections by their elements using merge sort. The array list type
 * must implement the {@link Comparable} interface so that they can be sorted.
 */
public class MergeSorter {

    /**
     * Merges two sorted array lists of type T, where T implements the {@link Comparable}
     * @param left first sorted list
     * @param right second sorted list
     * @param <T> type for the array list
     * @return new sorted array list holding the elements of both lists
     */
    public static <T extends Comparable> ArrayList<T> merge(ArrayList<T> left, ArrayList<T> right) {

        ArrayList<T> newMergedList = new ArrayList<>();

        int leftIndex = 0, rightIndex = 0;

        while(leftIndex < left.size() && rightIndex < right.size()) {
            // Equal elements are taken from the right list first, so the original order of equal
            // elements is not preserved.
            if(left.get(leftIndex).compareTo(right.get(rightIndex)) < 0) {
                newMergedList.add(left.get(leftIndex));
                leftIndex++;
            } else {
                newMergedList.add(right.get(rightIndex));
                rightIndex++;
            }
        }

        // Only one list can have elements left, so whatever remains is appended unchanged.
        if(leftIndex == left.size()) {
            while(rightIndex < right.size()) {
                newMergedList.add(right.get(rightIndex));
                rightIndex++;
            }
        } else if(rightIndex == right.size()) {
            while(leftIndex < left.size()) {
                newMergedList.add(left.get(leftIndex));
                leftIndex++;
            }
        }

        return newMergedList;
    }

    /**
     * Sorts an array list of type T, where T implements the {@link Comparable}
     * @param list list to be sorted
     * @param <T> type for the array list
     * @return sorted array list according to its {@link Comparable} implementation
     */
    public static <T extends Comparable> ArrayList<T> mergeSort(ArrayList<T> list) {

        // A list of size 0 or 1 is returned as the same object. Larger lists produce a new list
        // and leave the input unchanged.
        if (list.size() > 1) {
            ArrayList<T> leftList = new ArrayList<>();
            ArrayList<T> rightList = new ArrayList<>();
            // The left half gets the floor of size / 2; for example, 5 splits into 2 and 3.
            for (int i = 0; i < list.size() / 2; i++) {
                leftList.add(list.get(i));
            }
            for (int i = 0; i < list.size() - leftList.size(); i++) {
                rightList.add(list.get(i + leftList.size()));
            }
            // Make the recursive calls
            leftList = mergeSort(leftList);
            rightList = mergeSort(rightList);
            // Call the merge method to combine the sorted subarrays
            list = merge(leftList, rightList);
        }
        return list;
    }


}

/*
 * Collects elements and keeps the largest ones reachable. add appends under the object lock, and
 * once the list holds resort elements it sorts them descending and cuts them down to the top
 * largest before the new element goes in. getTop copies whatever list is current, sorts the copy
 * descending and returns at most top elements, so it reads without taking the lock.
 */
package kd.bos.logorm.metric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 定长排序列表
 *
 * @param <E> 元素
 */
public class FixedLengthSortList<E extends Comparable<E>> {

    /**
     * 元素list
     */
    private volatile List<E> list;

    /**
     * top定长
     */
    private int top = 10;

    /**
     * 强制重排序上限
     */
    private int resort = 100;

    public FixedLengthSortList() {
        list = Collections.synchronizedList(new ArrayList<>(resort));
    }

    public FixedLengthSortList(int top, int resort) {
        this.top = top;
        this.resort = resort;
        // A resort no greater than top could never trim anything, so it is raised to ten times
        // top; e.g. top 10 with resort 8 becomes resort 100.
        if (this.resort <= this.top) {
            this.resort = this.top * 10;
        }
        list = Collections.synchronizedList(new ArrayList<>(this.resort));
    }

    /**
     * 添加
     *
     * @param e 元素
     */
    public synchronized void add(E e) {
        if (list.size() >= resort) {
            List<E> bak = list;
            // Adds are serialised, so none lands in the old list after its top are copied.
            list = Collections.synchronizedList(new ArrayList<>(resort));
            bak.sort(Comparator.reverseOrder());
            list.addAll(bak.subList(0, top));
        }
        list.add(e);
    }

    /**
     * 获取top定长的元素
     *
     * @return List
     */
    public List<E> getTop() {
        List<E> bak = new ArrayList<>(list);
        bak.sort(Comparator.reverseOrder());
        int end = Math.min(bak.size(), top);
        if (end == 0) {
            return new ArrayList<>(0);
        }
        return bak.subList(0, end);
    }

}

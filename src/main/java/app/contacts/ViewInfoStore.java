/*
 * Tracks, for each RecyclerView view holder, the layout information recorded before and after a
 * layout pass and whether the holder appeared or disappeared. It then sorts each holder into the
 * appearing, appeared, persistent or changed callback. Records live in infoMap keyed by holder and
 * come from and return to a shared pool through InfoRecord. Callers record with the add and mark
 * methods, may take single values back with the pop methods, and finish with process, which
 * empties infoMap. holdersById is a separate lookup from item id to holder.
 */
package app.contacts;

import android.support.v4.util.ArrayMap;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.Pools;
import android.support.v7.widget.RecyclerView;

public class ViewInfoStore {
  /**
   * Bit flags kept in InfoRecord.flags; a record can hold several at once.
   */
  static final int FLAG_APPEAR = 1;
  static final int FLAG_DISAPPEARED = 2;
  static final int FLAG_PRE = 4;
  static final int FLAG_POST = 8;
  static final int FLAG_PRE_AND_POST = FLAG_PRE | FLAG_POST;

  final ArrayMap<RecyclerView.ViewHolder, InfoRecord> infoMap = new ArrayMap<>();
  /**
   * Maps item ids to holders; filled by addHolderById and left alone by process.
   */
  final LongSparseArray<RecyclerView.ViewHolder> holdersById = new LongSparseArray<>();

  /**
   * Returns the requested info and clears its bit, then removes and recycles the record once
   * neither PRE nor POST remains. Example: with flags PRE|POST, popPreInfo returns preInfo and
   * leaves POST, and popPostInfo then returns postInfo and drops the record. A missing record or
   * an unset bit returns null.
   */
  private RecyclerView.ItemAnimator.ItemHolderInfo popInfo(RecyclerView.ViewHolder holder, int flag) {
    final int index = infoMap.indexOfKey(holder);
    if (index < 0) {
      return null;
    }
    final InfoRecord record = infoMap.valueAt(index);
    if (record != null && (record.flags & flag) != 0) {
      record.flags &= ~flag;
      final RecyclerView.ItemAnimator.ItemHolderInfo info;
      if (flag == FLAG_PRE) {
        info = record.preInfo;
      } else if (flag == FLAG_POST) {
        info = record.postInfo;
      } else {
        throw new IllegalArgumentException("Must provide flag PRE or POST");
      }
      // if neither pre nor post info remains, the record can be recycled.
      if ((record.flags & (FLAG_PRE | FLAG_POST)) == 0) {
        infoMap.removeAt(index);
        InfoRecord.recycle(record);
      }
      return info;
    }
    return null;
  }

  public RecyclerView.ViewHolder getHolderById(long id) {
    return holdersById.get(id);
  }

  public void clear() {
    infoMap.clear();
    holdersById.clear();
  }

  public void addHolderById(long itemId, RecyclerView.ViewHolder holder) {
    holdersById.put(itemId, holder);
  }

  public void process(ProcessCallback callback) {
    // Walks from the end because each record is removed as it is visited, which keeps the lower
    // indexes valid.
    for (int index = infoMap.size() - 1; index >= 0; index--) {
      final RecyclerView.ViewHolder viewHolder = infoMap.keyAt(index);
      final InfoRecord record = infoMap.removeAt(index);
      // Branch order matters. APPEAR is tested before PRE and POST, so a record with APPEAR goes
      // to an appear callback whatever else is set. Example: APPEAR with preInfo gives
      // processAppearing, while APPEAR alone gives processAppeared. DISAPPEARED with both PRE and
      // POST reports a change.
      if ((record.flags & (FLAG_APPEAR | FLAG_DISAPPEARED))
          == (FLAG_APPEAR | FLAG_DISAPPEARED)) {
        callback.processAppeared(viewHolder);
      } else if ((record.flags & (FLAG_APPEAR)) != 0) {
        if (record.preInfo == null) {
          // new in appear
          callback.processAppeared(viewHolder);
        } else {
          callback.processAppearing(viewHolder, record.preInfo, record.postInfo);
        }
      } else if ((record.flags & (FLAG_DISAPPEARED | FLAG_PRE_AND_POST))
          == (FLAG_DISAPPEARED | FLAG_PRE_AND_POST)) {
        callback.processChanged(viewHolder, record.preInfo, record.postInfo);
      } else if ((record.flags & FLAG_PRE_AND_POST) == FLAG_PRE_AND_POST)  {
        callback.processPersistent(viewHolder, record.preInfo, record.postInfo);
      } else if ((record.flags & FLAG_PRE) != 0) {
        callback.processAppearing(viewHolder, record.preInfo, null);
      } else if ((record.flags & FLAG_POST) != 0) {
        callback.processChanged(viewHolder, record.preInfo, record.postInfo);
      } else if ((record.flags & FLAG_DISAPPEARED) != 0) {
      }
      // Every visited record returns to the pool, so infoMap is empty once the loop ends.
      InfoRecord.recycle(record);
    }
  }

  public void addPreInfo(RecyclerView.ViewHolder holder, RecyclerView.ItemAnimator.ItemHolderInfo info) {
    InfoRecord record = infoMap.get(holder);
    if (record == null) {
      record = InfoRecord.obtain();
      infoMap.put(holder, record);
    }
    record.preInfo = info;
    record.flags |= FLAG_PRE;
  }

  public boolean isAppearing(RecyclerView.ViewHolder holder) {
    final InfoRecord record = infoMap.get(holder);
    return record != null && ((record.flags & FLAG_APPEAR) != 0);
  }

  public RecyclerView.ItemAnimator.ItemHolderInfo popPreInfo(RecyclerView.ViewHolder holder) {
    return popInfo(holder, FLAG_PRE);
  }

  public void clearInfoPool() {
    InfoRecord.drainPool();
  }

  /**
   * Stores the info in preInfo but sets DISAPPEARED rather than PRE, so hasPreInfo and popPreInfo
   * do not see it.
   */
  public void addDisappearedInfo(RecyclerView.ViewHolder holder, RecyclerView.ItemAnimator.ItemHolderInfo info) {
    InfoRecord record = infoMap.get(holder);
    if (record == null) {
      record = InfoRecord.obtain();
      infoMap.put(holder, record);
    }
    record.flags |= FLAG_DISAPPEARED;
    record.preInfo = info;
  }

  public RecyclerView.ItemAnimator.ItemHolderInfo popPostInfo(RecyclerView.ViewHolder holder) {
    return popInfo(holder, FLAG_POST);
  }

  public void addPostInfo(RecyclerView.ViewHolder holder, RecyclerView.ItemAnimator.ItemHolderInfo info) {
    InfoRecord record = infoMap.get(holder);
    if (record == null) {
      record = InfoRecord.obtain();
      infoMap.put(holder, record);
    }
    record.postInfo = info;
    record.flags |= FLAG_POST;
  }

  public boolean hasPreInfo(RecyclerView.ViewHolder holder) {
    final InfoRecord record = infoMap.get(holder);
    return record != null && (record.flags & FLAG_PRE) != 0;
  }

  public void markAppearing(RecyclerView.ViewHolder holder) {
    InfoRecord record = infoMap.get(holder);
    if (record == null) {
      record = InfoRecord.obtain();
      infoMap.put(holder, record);
    }
    record.flags |= FLAG_APPEAR;
  }

  public void unmarkAppearing(RecyclerView.ViewHolder holder) {
    final InfoRecord record = infoMap.get(holder);
    if (record != null) {
      record.flags &= ~ FLAG_APPEAR;
    }
  }

  /**
   * Removes the first id mapping that holds this exact holder, scanning from the end, and recycles
   * its record, discarding any pending info.
   */
  public void removeHolder(RecyclerView.ViewHolder holder) {
    for (int i = holdersById.size() - 1; i >= 0; i--) {
      if (holder == holdersById.valueAt(i)) {
        holdersById.removeAt(i);
        break;
      }
    }
    InfoRecord record = infoMap.remove(holder);
    if (record != null) {
      InfoRecord.recycle(record);
    }
  }

  public void dropAppearing(RecyclerView.ViewHolder holder) {
    unmarkAppearing(holder);
  }

  public interface ProcessCallback {
    void processAppearing(RecyclerView.ViewHolder viewHolder,
        RecyclerView.ItemAnimator.ItemHolderInfo preInfo, RecyclerView.ItemAnimator.ItemHolderInfo postInfo);
    void processAppeared(RecyclerView.ViewHolder viewHolder);
    void processPersistent(RecyclerView.ViewHolder viewHolder,
        RecyclerView.ItemAnimator.ItemHolderInfo preInfo, RecyclerView.ItemAnimator.ItemHolderInfo postInfo);
    void processChanged(RecyclerView.ViewHolder viewHolder, RecyclerView.ItemAnimator.ItemHolderInfo preInfo, RecyclerView.ItemAnimator.ItemHolderInfo postInfo);
  }

  static class InfoRecord {
    /**
     * Shared by every store. At most 20 released records are kept, and obtain creates a new record
     * when the pool is empty.
     */
    static Pools.Pool<InfoRecord> sPool = new Pools.SimplePool<>(20);
    int flags;
    RecyclerView.ItemAnimator.ItemHolderInfo preInfo;
    RecyclerView.ItemAnimator.ItemHolderInfo postInfo;

    private InfoRecord() {}

    static InfoRecord obtain() {
      InfoRecord record = sPool.acquire();
      return record == null ? new InfoRecord() : record;
    }

    static void recycle(InfoRecord record) {
      record.flags = 0;
      record.preInfo = null;
      record.postInfo = null;
      sPool.release(record);
    }

    /**
     * Empties the pool so its records can be garbage collected; later obtain calls allocate new
     * ones.
     */
    static void drainPool() {
      //noinspection StatementWithEmptyBody
      while (sPool.acquire() != null);
    }
  }
}

/*
 * Holds an ordered list of user items and keeps three counters (raised hands, yes and no) in step
 * with the users' motion statuses. Users enter through add, insertElementAt or addItemFromStream,
 * and none of these touches the counters. setMotionStatus is the path that moves them: when remove
 * is true it first subtracts the user's old hand, yes or no, then it adds the new motion.
 * removeUserFromList and clear go through setMotionStatus or ClearMotions so the counters drop
 * departed users. UpdateHandNumbers re-sorts the list itself and numbers raised hands from 1.
 */
package CommonTypes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * User list with raised-hand and yes/no motion counters.
 */
public class TUserList {

  /**
   * These counters are changed only through the setters, by setMotionStatus and ClearMotions;
   * removing a user or clearing the list takes their motions off them.
   */
  private int handsCount = 0;
  private int negativeCount = 0;
  private int positiveCount = 0;

  /**
   * Public and reachable directly; this order is what insertElementAt indexes into and
   * UpdateHandNumbers re-sorts.
   */
  public ArrayList<TUserItem> list = new ArrayList<TUserItem>();

  /**
   * Returns each user's FullName in list order, so index i matches list index i; an empty list
   * gives a zero-length array.
   */
  public String[] getStringList()
  {
        String[] stringList = new String[list.size()];
        for (int i = 0; i < list.size(); i++)
            stringList[i] = list.get(i).FullName;
        return stringList;
  }

  public void clear()
  {
      // Motions are cleared while the items are still in the list, so each item's status, tick and
      // hand number are reset along with the counters.
      ClearMotions();
      list.clear();
  }

  /**
   * An item that already carries a motion is not counted until setMotionStatus is called for it.
   */
  public void add(TUserItem item)
  {
      list.add(item);
  }

  /**
   * Reads one user and appends it; on IOException the error is logged, nothing is added, and the
   * caller gets no sign of the failure.
   */
  public void addItemFromStream(LEDataInputStream dis)
  {
    
        TUserItem item;
        try {
            item = new TUserItem(dis);
            list.add(item);
        } catch (IOException ex) {
            Logger.getLogger(TUserList.class.getName()).log(Level.SEVERE, null, ex);
        }
      
    
  }

  /**
   * The object must be a TUserItem or the cast throws ClassCastException, and the index must lie
   * from 0 to the size, or ArrayList.add throws IndexOutOfBoundsException.
   */
  public void insertElementAt(Object obj, int nSystemViewUserIndex) {
        list.add(nSystemViewUserIndex, (TUserItem) obj);
  }

  /**
   * Linear search that returns the first user with this UID, or null when none matches.
   */
  public TUserItem itemByUid(int uid) {
    TUserItem tUserItem;
    for (int i = 0;  i < list.size(); i++) {
      tUserItem = list.get(i);
      if (tUserItem.UID == uid)
        return tUserItem;
    }
    return null;
  }

  public int getCount() {
    return list.size();
  }

  /**
   * Removes only the first user with this UID, its motion taken off the counters.
   */
  public void removeUserFromList(int userId)
  {
      for (int i = 0; i < list.size(); i++)
      {
          TUserItem userItem = list.get(i);
          if (userItem.UID == userId)
          {
            // motionNone with remove true subtracts the user's current hand, yes or no and adds
            // nothing back.
            setMotionStatus(userItem, constants.motionNone, true);
            list.remove(userItem);
            // Stops right after the removal, so the indexes shifted by it are never read.
            break;
          }
      }
  }

    /**
     * With remove true, any Hand, Yes or No the status reports is taken off first, then the new
     * motion is stored and counted. A new hand receives the incremented hands count as its motion
     * index, so with two hands up a third gets index 3.
     */
    synchronized public void setMotionStatus(TUserItem tUserItem, int motion, boolean remove) {

    if (remove)
    {
        if (tUserItem.getStatusPack().Hand())
        {
            setHandsCount(getHandsCount() - 1);
        }
        if (tUserItem.getStatusPack().Yes())
        {
            setPositiveCount(getPositiveCount() - 1);
        }
        if (tUserItem.getStatusPack().No())
        {
            setNegativeCount(getNegativeCount() - 1);
        }
    }
    // Stored before the switch, so for values above 1000 this is overwritten with motionHand
    // below.
    tUserItem.getStatusPack().MotionStatus = motion;
    switch (motion)
    {
        case constants.motionNone:
            break;
        case constants.motionHand:
            setHandsCount(getHandsCount() + 1);
            tUserItem.getStatusPack().setMotionIndex(getHandsCount());
            break;
        case constants.motionSmile:
            break;
        case constants.motionYes:
            setPositiveCount(getPositiveCount() + 1);
            break;
        case constants.motionNo:
            setNegativeCount(getNegativeCount() + 1);
            break;
        // motionClap (4), like smile and every other value up to 1000 without a case, is stored
        // but changes no counter.
        default:
            // values above 1000 are treated as a raised hand
            if (motion > 1000)
            {
                setHandsCount(getHandsCount() + 1);
                tUserItem.getStatusPack().setMotionIndex(getHandsCount());
                tUserItem.getStatusPack().MotionStatus = constants.motionHand;
            }
    }

  }
    /**
     * Sorts the list in place with HandNumberComparer, then numbers users whose status reports a
     * hand 1, 2, 3 in that new order and gives every other user 0. Three hands among five users
     * yield 1, 2, 3 and two zeros.
     */
    public void UpdateHandNumbers()
    {
        Collections.sort(list, new HandNumberComparer());

        int handCount = 1;
        for (int i = 0; i < list.size(); i++) {

            TUserItem userItem = list.get(i);
            if (userItem.getStatusPack().Hand())
            {
                userItem.HandNumber = handCount;
                handCount++;
            }
            else
            {
                userItem.HandNumber = 0;
            }
        }
    }

    /**
     * Zeroes the three counters, then resets each user's motion, tick and hand number; no user is
     * removed.
     */
    public void ClearMotions()
    {
        setHandsCount(0);
        setPositiveCount(0);
        setNegativeCount(0);
        
        TUserItem item;
        for (int i = 0; i < list.size(); i++)
        {
            item = list.get(i);
            item.getStatusPack().MotionStatus = constants.motionNone;
            item.TickVisible = false;
            item.HandNumber = 0;
        }
    }
    
    
    /**
     * @return the handsCount
     */
    synchronized public int getHandsCount() {
        // Shares the instance lock with setMotionStatus, so another thread's read waits until a
        // whole motion update has finished.
        return handsCount;
    }

    /**
     * @param handsCount the handsCount to set
     */
    synchronized public void setHandsCount(int handsCount) {
        this.handsCount = handsCount;
    }

    /**
     * @return the negativeCount
     */
    synchronized public int getNegativeCount() {
        return negativeCount;
    }

    /**
     * @param negativeCount the negativeCount to set
     */
    synchronized public void setNegativeCount(int negativeCount) {
        this.negativeCount = negativeCount;
    }

    /**
     * @return the positiveCount
     */
    synchronized public int getPositiveCount() {
        return positiveCount;
    }

    /**
     * @param positiveCount the positiveCount to set
     */
    synchronized public void setPositiveCount(int positiveCount) {
        this.positiveCount = positiveCount;
    }

  
}

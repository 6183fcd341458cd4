/*
 * Keeps every horse in one shared buffer of 300 fixed 35-byte slots, stored as a single record in
 * the device record store "HorseDB", and hands out Horse objects bound to slot offsets. The
 * singleton loads that record once when built; if loading throws, the store is deleted, every slot
 * is regenerated and some horses are given race history. Searches scan the slots through a cursor
 * that resumes between calls, trim the matches by rating, and, when too few qualify, age, race or
 * regenerate horses on later passes before retrying. close writes the buffer back and drops the
 * singleton.
 */
package app.race;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class HorseRecordStore {
    private static HorseRecordStore instance;
    
    /**
     * Working array of up to 60 candidate views that selectHorses reuses on every pass; searches
     * overwrite its entries and the trim nulls them.
     */
    private Horse[] horses = new Horse[60];
    
    /**
     * Reusable view that each scan rebinds to one slot after another instead of allocating a Horse
     * per slot.
     */
    private Horse scratch;
    
    private static byte[] buffer;
    
    /**
     * Byte offset where the last fillCandidates scan stopped; the next search continues from here,
     * so identical filters can return different horses on different calls.
     */
    private int cursor = 0;
    
    private HorseRecordStore() {
        // scratch must exist before loadStore, because a rebuild runs seedPool, which searches
        // through fillCandidates and binds scratch.
        scratch = new Horse();
        
        // 300 horse records of 35 bytes each
        buffer = new byte[10500];
        
        loadStore();
    }
    
    public static final HorseRecordStore getInstance() {
        if (instance == null) {
            instance = new HorseRecordStore();
        }
        return instance;
    }
    
    
    /**
     * Only drops the singleton reference and deletes the stored record; the buffer is not written
     * back, and any failure, such as a missing store, is ignored.
     */
    public static final void deleteStore() {
        instance = null;
        try {
            RecordStore.deleteRecordStore("HorseDB");
        } catch (Exception ex) {		
        }
    }
    
    
    /**
     * Calls generate on the horse's own slot with the same -1 argument clearStore uses for every
     * slot.
     */
    public final void saveHorse(Horse h) {
        Horse.generate(buffer, h.getOffset(), -1);
    }
    
    /**
     * Writes the buffer back before releasing it; this object must not be used afterwards, and the
     * next getInstance builds and reloads a new one.
     */
    public final void close() {        
        saveStore();
        
        buffer = null;
        scratch = null;
        instance = null;
    }
    
    
    
    private final void loadStore() {
        // load the horse data from the store, or rebuild it if that fails
        RecordStore rs = null;
        try {
            // With create set to false the open throws when the store does not exist, which sends
            // a first run down the rebuild path.
            rs = RecordStore.openRecordStore("HorseDB", false);
            rs.getRecord(1, buffer, 0);
            rs.closeRecordStore();
            
        } catch (Exception ex) {
                if (rs != null) {
                    try {
                        rs.closeRecordStore();
                    } catch (Exception e) {}
                }
                // Deleting before clearStore discards the unreadable store, so saveStore later
                // recreates it holding one record.
                try { RecordStore.deleteRecordStore("HorseDB");	} catch (Exception e2) {}
                clearStore();
        }
        
    }
    
    
    private final void saveStore() {
       
        RecordStore rs = null;
        try {            
            rs = RecordStore.openRecordStore("HorseDB", true);
            // An empty store gets the buffer as its first record; otherwise the first enumerated
            // record is overwritten, so the store keeps a single record holding all 300 slots.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(buffer, 0 , buffer.length);
            }
            else {
                RecordEnumeration enumer = rs.enumerateRecords(null, null, false);
                rs.setRecord(enumer.nextRecordId(), buffer, 0, buffer.length);
                enumer.destroy();
            }
        } catch (Exception ex) { 
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException rse) {}
            }
        }
    }
    
    
    /**
     * Slots are generated before seedPool runs, because seedPool finds its horses by searching the
     * buffer.
     */
    private final void clearStore() {
    int k=0;
        for (int i = 0; i < 300; i++) {
            Horse.generate(buffer, k, -1);
            k += 35;
        }
        seedPool();
    }
    
    
    /**
     * Fills dest from offSet with up to length horses that pass the filters and returns how many
     * were placed. Method 4 takes the matches as found; methods 1, 2 and 3 gather up to 60 and
     * trim by rating, dropping the lowest, alternately lowest and highest, or the highest. Fewer
     * than eight matches starts a relaxed search whose results are promoted on the following pass
     * before the caller's filters are retried. Zero is returned if no pass succeeds.
     */
    public final int selectHorses(Horse[] dest, int offSet, int length, int minAge, int maxAge, int sex, int recordMode, int minRecord, int maxRecord, int trackType, int championship, int method) {
        
        boolean keepGoing = true;
        boolean needEligible = false;
        boolean needAge = false;
        boolean promotionNeeded = false;
        int promotionPendingCount = 0;
        
        int retCount = 0;
        int filterMethod = method;
        
        int _minAge = minAge;
        int _maxAge = maxAge;
        int _minRecord = minRecord;
        int _maxRecord = maxRecord;            
        
        int count = 0;
        // A shortfall costs two more passes, one to search relaxed and promote and one to retry,
        // so ten passes bound the loop even if relaxing never finds eight horses.
        int pass = 10;	
        
        while (keepGoing && pass > 0) {
            // With championship 1 or method 4 the search is capped at `length`; otherwise up to 60
            // candidates are gathered for trimming.
            count = fillCandidates(horses, (championship == 1 || method == 4) ? length : horses.length, _minAge, _maxAge, sex, recordMode, _minRecord, _maxRecord, trackType, championship);	
            
            if (method == 4) {
                for (int j=0; j<count; j++) {
                    if (dest[offSet + j] == null) {
                        dest[offSet + j] = new Horse();
                    }
                    dest[offSet + j].bind(buffer, horses[j].getOffset());	
                }
                retCount = count;
                keepGoing = false;			
            } else {
                
            
                int bestIndex = -1, worstIndex = -1;
            
                // The trim nulls entries rather than compacting the array, so removePending tracks
                // survivors and later loops skip nulls.
                int removePending = count;
            
                //cache raw rankings
                int[] rankings = new int[count];
                for (int j=0; j<count; j++) {
                    rankings[j] = horses[j].getRating(trackType, 5);
                }

                //trim to target size
                while (removePending > length) {
                    // Each round rescans survivors for the highest and lowest cached rating.
                    // Example with length 8, 11 matches and method 2: the removals are worst,
                    // best, worst, and the final round skips its best removal once 8 remain.
                    bestIndex = -1;
                    worstIndex = -1;
                
                    for (int j=0; j<count ; j++) {
                        if (horses[j] == null) continue;
                        if (bestIndex == -1 || (rankings[j] > rankings[bestIndex])) bestIndex = j;
                        if (worstIndex == -1 || (rankings[j] < rankings[worstIndex])) worstIndex = j;
                    }
                
                    if (filterMethod == 1 || filterMethod == 2) {
                        horses[worstIndex] = null;
                        removePending--;
                    }
                    if (removePending > length && (filterMethod == 3 || filterMethod == 2)) {
                        horses[bestIndex] = null;		
                        removePending--;
                    }

                }
		
		
                // Runs on the pass after a young-horse shortfall: up to promotionPendingCount kept
                // age-5 entries, whose top-rated peers were trimmed away, are regenerated with
                // argument 2, and the caller's filters are restored. This pass does not test for
                // success.
                if (needEligible) {			
                    // The trim above has nulled some entries, so only the kept ones are regenerated.
                    for (int j=0; j<count && promotionPendingCount > 0; j++) {
                        if (horses[j] == null) continue;
                        Horse.generate(buffer, horses[j].getOffset(), 2);			
                        promotionPendingCount--;
                    }		
                
                    _minAge = minAge;
                    _maxAge = maxAge;
                    filterMethod = method;


                    needEligible = false;
                    promotionPendingCount = 0;
                } else if (needAge) {
                    // Runs on the pass after a relaxed search: each kept horse is advanced until
                    // stat 0 reaches minAge, then raced until its record meets minRecord, counting
                    // toward promotionPendingCount only if something changed.
                    for (int j=0; j<count; j++) {

                        if (promotionPendingCount <= 0) break;
                        if (horses[j] == null) continue;
                    
                        boolean justAged = false;
                        while (horses[j].getStat(0) < minAge) {
                            horses[j].advance(true);
                            justAged = true;
                        }	
                        //qualify for races		
                        if (recordMode == 0) {
                            // Each loop tests the same record sum that fillCandidates uses for
                            // that mode: stat 4 alone, plus stat 5, or plus stat 6.
                            while(horses[j].getStat(4) < minRecord) {
                                horses[j].resetAction();
                                horses[j].applyRace(trackType, 1, 30000, 0);
                                justAged = true;
                            }
                        }
                        else if (recordMode == 1) {
                            while(horses[j].getStat(4) 
                            + horses[j].getStat(5) < minRecord) {
                                horses[j].resetAction();
                                horses[j].applyRace(trackType, 2, 10000, 0);
                                justAged = true;
                            }
                        }
                        else {
                            while (horses[j].getStat(4) 
                            + horses[j].getStat(5) 
                            + horses[j].getStat(6) < minRecord) {
                                horses[j].resetAction();
                                horses[j].applyRace(trackType, 3, 5000, 0);
                                justAged = true;
                            }
                        }
                    
                        if (justAged) promotionPendingCount--;
			
                    }
                    
                    _minAge = minAge;
                    _maxAge = maxAge;
                    _minRecord = minRecord;
                    _maxRecord = maxRecord;
                    filterMethod = method;
			
                    needAge = false;
			
                }
                else if (count < 8) {
                    // Shortfall with maxAge 2 and maxRecord 0: instead of relaxing, the next pass
                    // searches age-5 horses, keeps the lower-rated ones and regenerates the
                    // missing number. Example: 5 matches gives promotionPendingCount 3.
                    if (maxAge == 2 && maxRecord == 0) {
                        needEligible = true;
                        filterMethod = 3;
                        _minAge = 5;
                        _maxAge = 5;
                        promotionPendingCount = 8 - count;
                    }
                    else {
                        // Relaxes one bound per shortfall, the record minimum first and the age
                        // minimum only once that is zero and above 2. Method 1 then keeps the
                        // highest-rated matches for promotion.
                        if (_minRecord > 0) _minRecord--;
                        else if (_minAge > 2) _minAge--;

                        promotionPendingCount = 8 - count;
                        needAge = true;
                        filterMethod = 1;
                    }
                } else {
                    //success: copy the selected horses into dest
			
                    int j=0;
                    // k only bounds the copy by dest.length, while offSet advances as the write
                    // position; at most length survivors are copied, since the trim stops at
                    // length.
                    int k=offSet;
			
                    while (k < dest.length && retCount < removePending) {
                        while (horses[j] == null) j++;
				
                        if (dest[offSet] == null) {
                            dest[offSet] = new Horse();
                        }
				
                        dest[offSet++].bind(buffer, horses[j++].getOffset());					
                        retCount++;
                        k++;
                    }
			
                    keepGoing = false;
                }
            }             
            pass--;				
        }				
        return retCount;
    }
    
    /**
     * The scan resumes from where the previous call stopped, steps one 35-byte slot at a time and
     * wraps at the buffer end. It stops after a full lap or once `count` matches are found. With
     * championship 1 it keeps the whole lap and holds the `count` highest-rated matches instead.
     */
    private final int fillCandidates(Horse[] dest, int count, int minAge, int maxAge, int sex, int recordMode, int minRecord, int maxRecord, int trackType, int championship) {
        // The lap ends when the cursor lands on startCursor again, which relies on the buffer
        // length being an exact multiple of 35.
        int startCursor = cursor;
        
        int candidateCursor = 0;
        int candidateCount = 0;
        int candidateIndex = 0;
        int bestIndex = 0;
        
        // In this mode dest is cleared first, so candidateCount counts filled slots rather than
        // matches.
        boolean stopAtBestRecords = championship == 1;
        
        if (stopAtBestRecords) {
            for (int j=0; j<count; j++) {
                dest[j] = null;
            }
        }
        
        cursor = (cursor+35);

        while ((cursor != startCursor) && (candidateCount < count || stopAtBestRecords)) {
            cursor = (cursor+35);
            
            //wrap to correct value
            if (cursor >= buffer.length) {
                cursor = 0;
            }
            
            scratch.bind(buffer, cursor);

            // sex -1 accepts all; 1 or 3 rejects a horse whose stat 1 is 0 or 2, 0 or 2 rejects
            // stat 1 of 1 or 3, and other values accept all.
            if (sex > -1) {
                int horseSex = scratch.getStat(1);
                
                if (sex == 1 || sex == 3) {                
                    if (horseSex == 0 || horseSex == 2) continue;
                }
                if (sex == 0 || sex == 2) {
                    if (horseSex == 1 || horseSex == 3) continue;
                }
            }
           
            int horseAge = scratch.getStat(0);
            
            if (horseAge < minAge || horseAge > maxAge) continue;
            
            // recordMode 0 tests stat 4 alone, 1 adds stat 5, and 2 adds stat 6. The range check is
            // inclusive at both ends.
            int horseRecord = scratch.getStat(4);
            
            if (recordMode >= 1)  {
                horseRecord += scratch.getStat(5);
            }
            
            if (recordMode == 2) {
                horseRecord += scratch.getStat(6);
            }
            
            if (horseRecord < minRecord || horseRecord > maxRecord) continue;
            
            // Takes the first empty slot, or else the filled slot with the lowest rating; the
            // match replaces it only if rated strictly higher. Example with ratings 40, 25, 31: a
            // match rated 30 replaces the 25, while one rated 25 is dropped.
            if (stopAtBestRecords) {
                candidateIndex = -1;
                bestIndex = 0;                
                
                for (int j=0; j<count; j++) {
                    if (dest[j] == null) {
                        bestIndex = j;
                        break;
                    }
                    
                    if (dest[j].getRating(trackType, 0) < dest[bestIndex].getRating(trackType, 0)) {
                        bestIndex = j;
                    }
                }
                
                // Counts only slots taken while empty, so the total tops out at count.
                if (dest[bestIndex] == null) {
                    candidateCount++;
                }
                
                if (dest[bestIndex] == null || scratch.getRating(trackType, 0) 
                > dest[bestIndex].getRating(trackType, 0)) {
                    candidateIndex = bestIndex;
                }                
            }
            
            if (candidateIndex == -1) continue;
            if (dest[candidateIndex] == null) {                    
                dest[candidateIndex] = new Horse();
            }

            dest[candidateIndex++].bind(buffer, cursor);

            if (!stopAtBestRecords) candidateCount++;           
            
        }
        
        return candidateCount;
    }
    
    /**
     * Leaves dest[offSet] to dest[offSet+length-1] holding the highest-priced horses in no order.
     * Each slot fills the first empty position or replaces the cheapest held horse if strictly
     * pricier. Example with length 2 and prices 5, 9, 7 in slot order: 5 and 9 fill the positions,
     * then 7 replaces 5. Horses already in that range on entry compete too.
     */
    public final void keepBest(Horse[] dest, int offSet, int length) {
        
        int minIndex;
        int destLen = offSet + length;
        
        for (int i=0; i<300; i++) {
            minIndex = offSet;
            
            scratch.bind(buffer, (i*35));
            
            for (int j=offSet; j<destLen; j++) {
                if (dest[j] == null) {                    
                    dest[j] = new Horse();
                    dest[j].bind(buffer, scratch.getOffset());
                    minIndex = j;
                    break;
                }
                else if (dest[j].getPrice() < dest[minIndex].getPrice()) {
                    minIndex = j;
                }
            }
            
            if (scratch.getPrice() > dest[minIndex].getPrice()) {
                dest[minIndex].bind(buffer, scratch.getOffset());
            }
            
        }
    }
    
    /**
     * Scans from slot 0, so when more than length horses qualify the earliest slots win; a price
     * equal to maxPrice qualifies.
     */
    public final int copyBelowThreshold(Horse[] dest, int offSet, int length, int maxPrice) {
        int ii=offSet;
        int destLen = offSet + length;
        int count=0;
        
        for (int i=0; i<300 && ii<destLen; i++) {
            
            scratch.bind(buffer, (i*35));
            
            if (scratch.getPrice() <= maxPrice) {
                if (dest[ii] == null) dest[ii] = new Horse();
                dest[ii++].bind(buffer, scratch.getOffset());
                count++;
            }
        }
        
        return count;
    }
    
    
    
    /**
     * Advances every slot once and regenerates each one whose stat 0 reaches 6, then reseeds race
     * history.
     */
    public final void refreshRecords() {
        
        for (int i = 0; i < 300; i++) {
            scratch.bind(buffer, (i*35));
            scratch.advance(true);
            if (scratch.getStat(0) >= 6)
                Horse.generate(buffer, (i*35), 2);
        }
        seedPool();
    }
    
    /**
     * For ages 3, 4 and 5, each with track type 1 then 0, picks up to eight horses of exactly that
     * age with record 0 to 100, keeping the highest-rated. Each gets one race with arguments 1 and
     * 30000, then one chosen by position: k 4 gives 4 % 3 = 1, so arguments 2 and 10000.
     */
    private void seedPool()
    {
        int m = 8;
        int dirtLevels[] = {30000, 10000, 5000};
        Horse[] stock = new Horse[m];
        int pass = 0;
        
        //create elite runners
        for (int i = 3; i<6; i++) {
         
            for (int j=0; j<2; j++) {
                pass = selectHorses(stock, 0, m, i, i, -1, 0, 0, 100, (j==0 ? 1 : 0), 0, 1);
                
                for (int k=0; k<pass; k++) {
                    stock[k].resetAction();
                    stock[k].applyRace( (j==0 ? 1 : 0), 1, dirtLevels[0], 0); 
                    stock[k].resetAction();
                    stock[k].applyRace( (j==0 ? 1 : 0), ((k % 3) + 1), dirtLevels[k % 3], 0); 
                    stock[k].resetAction();
                }
            }
        }
        
    }
}

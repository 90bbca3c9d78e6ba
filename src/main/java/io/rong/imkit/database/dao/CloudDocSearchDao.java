/*
 * Room data access for the InternaSearchCloudDoc table. It reads the newest rows by descending id,
 * finds one row by guid and matches file names by substring. It also writes rows, and on a key
 * conflict the new row replaces the old one.
 */
package io.rong.imkit.database.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import io.rong.imkit.model.internal.InternaSearchCloudDocInfo;

import java.util.List;

@Dao
public interface CloudDocSearchDao {

    @Query("SELECT * FROM InternaSearchCloudDoc ORDER BY id DESC LIMIT :limit")
    List<InternaSearchCloudDocInfo> queryAllDescByLimit(int limit);

    @Query("SELECT * FROM InternaSearchCloudDoc WHERE guid = :guid")
    InternaSearchCloudDocInfo queryInfoById(String guid);

    /**
     * Works like queryAllDescByLimit with a fixed cap of 100 rows.
     */
    @Query("SELECT * FROM InternaSearchCloudDoc ORDER BY id DESC LIMIT 100")
    List<InternaSearchCloudDocInfo> queryAll();

    /**
     * The keyword is wrapped in % on both sides, so any file name that contains it matches. These
     * results are sorted by createTime, not by id.
     */
    @Query("SELECT * FROM InternaSearchCloudDoc WHERE fileName LIKE '%' || :keyword || '%' ORDER BY createTime DESC")
    List<InternaSearchCloudDocInfo> search(String keyword);


    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<InternaSearchCloudDocInfo> infoList);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(InternaSearchCloudDocInfo internaSearchCloudDocInfo);


    /**
     * Sends each element through the single-row REPLACE insert in turn, not as one batch call; a
     * null list throws NullPointerException.
     */
    default void insert(List<InternaSearchCloudDocInfo> mData) {
        for (InternaSearchCloudDocInfo data : mData) {
            insert(data);

        }
    }

    @Update
    void update(InternaSearchCloudDocInfo internaSearchCloudDocInfo);

    @Delete
    void delete(InternaSearchCloudDocInfo internaSearchCloudDocInfo);
}

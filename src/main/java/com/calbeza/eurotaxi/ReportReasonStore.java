/*
 * Holds the pending report reasons and answers queries across all their photo types, and every
 * method synchronizes on the store. getReportReasons hands out the live list, so callers that
 * change it, such as PhotoReportActivity while sending, do so outside that lock.
 */
package com.calbeza.eurotaxi;

import com.calbeza.eurotaxi.model.PhotoType;
import com.calbeza.eurotaxi.model.ReportReason;

import java.util.ArrayList;

public class ReportReasonStore {

    private ArrayList<ReportReason> reportReasons = new ArrayList<>();

    public synchronized ArrayList<ReportReason> getReportReasons() {
        return reportReasons;
    }

    public synchronized void clearReasons() {
        // The photo type lists are emptied as well, so anyone still holding a reason sees no
        // types.
        for (ReportReason reportReason : reportReasons) {
            reportReason.getPhotoTypeList().clear();
        }
        reportReasons.clear();
    }

    public synchronized ArrayList<PhotoType> getAllPhotoTypes() {
        ArrayList<PhotoType> photoTypes = new ArrayList<>();
        for (ReportReason reportReason : reportReasons) {
           photoTypes.addAll(reportReason.getPhotoTypeList());
        }
        return photoTypes;
    }

    public synchronized ArrayList<PhotoType> getPhotoTypesWithLocalPath() {
        ArrayList<PhotoType> result = new ArrayList<>();
        for (ReportReason reportReason : reportReasons) {
            for (PhotoType photoType : reportReason.getPhotoTypeList()) {
                // A null path and an empty path both count as missing.
                if (photoType.getLocalPath() == null || photoType.getLocalPath().length() == 0)
                    continue;

                result.add(photoType);
            }
        }
        return result;
    }

    public synchronized PhotoType findPhotoType(String photoTypeId) {
        for (ReportReason reportReason : reportReasons) {
            for (PhotoType photoType : reportReason.getPhotoTypeList()) {
                // Returns the first match in reason order, or null when no type has that id.
                if (photoType.getId().equals(photoTypeId))
                    return photoType;
            }
        }
        return null;
    }
}

/*
 * Groups the interfaces that tie the health history screen together. The view asks the presenter
 * to fill the table and its rows, and the presenter asks the interactor for pages of history.
 * Results come back through pushHistory and end in the view's redraw calls, while
 * HealthEntryViewInterface lets the presenter fill one row without touching widgets.
 */
package dssl.client.screens.cloudchannel.history;

import java.util.List;

public class HealthHistoryContracts {

    public interface IView {
        void resetNumberOfLastHistoryItem();

        void invaldateHistoryList();

        void setRefreshing(boolean refreshing);
    }

    public interface IPresenter {

        void requestDeviceHealthHistory();

        void pushHistory(List<HistoryEntryEntity> newlyArrivedHistoryEntries);

        void discardHistoryOnRefresh();

        int getHistoryEntryCount();

        void fillTable();

        boolean hasResponse();

        void fillEntry(HealthEntryViewInterface entry, int position);
    }

    public interface IInteractor {

        /**
         * Takes a start offset and a page length; in the shown implementation rows arrive later
         * through the presenter's pushHistory.
         */
        void requestDeviceHealthHistory(int offset, int historyLength);
    }

    public interface HealthEntryViewInterface {

        enum HealthCondition {
            GOOD, BAD, UNKNOWN
        }

        enum SdCardCondition {
            AVAILABLE, ABSENT, NOT_AVAILABLE
        }

        void setTimeText(String time);

        void setSdCardPicture(SdCardCondition condition);

        void setHealthCondition(String condition, HealthCondition healthCondition);
    }
}

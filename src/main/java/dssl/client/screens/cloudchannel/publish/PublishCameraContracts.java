/*
 * Declares the three roles of the camera publishing screen: the view shows publishing state, the
 * presenter sits between view and interactor, and the interactor builds links and sends requests
 * to the cloud. Requests flow from view to presenter to interactor, and results come back through
 * the presenter's push methods.
 */
package dssl.client.screens.cloudchannel.publish;

public class PublishCameraContracts {
    /**
     * Implemented by the screen; the presenter calls these only from runnables posted to the main
     * thread.
     */
    interface IView {
        void setPublishCameraMainSwitch(boolean state);
        void showSharingSettingsView(boolean show);
        void pushPublishingMessage(String error_msg);
        void ready();

        void displayDescription(String title, String description, String additional_text, String additional_link, int res_x, int res_y, boolean is_allow_archive, boolean is_allow_audio);

        void setStateTextError(String success_text);

        void setStateText(String success_text);

        void showSaveButton(boolean show);

        void setLinkText(String link_string);

        void setIFrameText(String link_string);

        void showLinksView(boolean show);

    }

    /**
     * The push methods are callbacks invoked from the interactor's network response handlers; the
     * request methods are forwarded from the view.
     */
    interface IPresenter {
        void pushPublishedLink(String link_guid, String description, int res_x, int res_y);
        void pushPublishingInformation(PublishingDescriptionEntity pde);
        void requestPublishingDescription();
        void pushMessage(String err_msg);

        void requestEditPublishing(boolean is_active, boolean recreate, String title, String description, String additional_text, String additional_link, int res_x, int res_y, boolean is_allow_archive, boolean is_allow_audio);
        boolean isChannelAlreadyPublished();
    }

    /**
     * requestEditPublishing returns a message for an immediate failure, or an empty string once
     * the request has been dispatched.
     */
    interface IInteractor {

        /**
         * The second argument becomes the path segment placed before the guid in the link.
         */
        String constructFullLinkFromGuid(String link_guid, String key);
        String constructFullLinkFromGuid(String link_guid);

        String constructIFrameTextFromGuid(String link_guid, int res_x, int res_y);

        void requestPublishingDescription();
        boolean isChannelAlreadyPublished();

        String requestEditPublishing(boolean is_active, boolean recreate, String title, String description, String additional_text, String additional_link, int res_x, int res_y, boolean is_allow_archive, boolean is_allow_audio);
    }
}

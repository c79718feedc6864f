/*
 * Dagger module that binds each worker's Factory interface to its generated assisted-factory
 * class. Any code that asks for a worker's Factory, for example
 * SaveUnconfirmedPurchasesWorker.Factory, receives the matching _AssistedFactory, which builds the
 * worker from a context and WorkerParameters. The module holds eleven such bindings. They cover
 * billing, cloud, camera setup and survey-notification workers, not only billing ones. Every
 * method is abstract and returns nothing at run time; Dagger reads the @Binds declarations while
 * it builds the component. Adding a worker that should get this kind of factory requires a new
 * binding here for its Factory type.
 */
package dssl.client.billing.workers;

import dagger.Binds;

import dssl.client.cloud.RevokePushRecipientWorker;
import dssl.client.cloud.RevokePushRecipientWorker_AssistedFactory;
import dssl.client.cloud.UpdatePushRecipientWorker;
import dssl.client.cloud.UpdatePushRecipientWorker_AssistedFactory;
import dssl.client.cloud.export.ArchiveExportWorker;
import dssl.client.cloud.export.ArchiveExportWorker_AssistedFactory;
import dssl.client.cloud.workers.BatchUpdateAlarmStatusWorker;
import dssl.client.cloud.workers.BatchUpdateAlarmStatusWorker_AssistedFactory;
import dssl.client.cloud.workers.UpdateAlarmStatus;
import dssl.client.cloud.workers.UpdateAlarmStatus_AssistedFactory;
import dssl.client.screens.setup.AddCameraWorker;
import dssl.client.screens.setup.AddCameraWorker_AssistedFactory;
import dssl.client.screens.setup.EditCameraWorker;
import dssl.client.screens.setup.EditCameraWorker_AssistedFactory;
import dssl.client.services.SurveyNotificationWorker;
import dssl.client.services.SurveyNotificationWorker_AssistedFactory;

@dagger.Module
public abstract class AssistedInject_WorkerAssistedModule {
  private AssistedInject_WorkerAssistedModule() {
  }

  @Binds
  abstract PurchaseConfirmationWorker.Factory bind_dssl_client_billing_workers_PurchaseConfirmationWorker(
      PurchaseConfirmationWorker_AssistedFactory implementation);

  @Binds
  abstract RemoveUnconfirmedPurchasesWorker.Factory bind_dssl_client_billing_workers_RemoveUnconfirmedPurchasesWorker(
      RemoveUnconfirmedPurchasesWorker_AssistedFactory implementation);

  @Binds
  abstract SaveUnconfirmedPurchasesWorker.Factory bind_dssl_client_billing_workers_SaveUnconfirmedPurchasesWorker(
      SaveUnconfirmedPurchasesWorker_AssistedFactory implementation);

  /**
   * From here on, the bound workers belong to packages outside billing.
   */
  @Binds
  abstract RevokePushRecipientWorker.Factory bind_dssl_client_cloud_RevokePushRecipientWorker(
      RevokePushRecipientWorker_AssistedFactory implementation);

  @Binds
  abstract UpdatePushRecipientWorker.Factory bind_dssl_client_cloud_UpdatePushRecipientWorker(
      UpdatePushRecipientWorker_AssistedFactory implementation);

  @Binds
  abstract ArchiveExportWorker.Factory bind_dssl_client_cloud_export_ArchiveExportWorker(
      ArchiveExportWorker_AssistedFactory implementation);

  @Binds
  abstract BatchUpdateAlarmStatusWorker.Factory bind_dssl_client_cloud_workers_BatchUpdateAlarmStatusWorker(
      BatchUpdateAlarmStatusWorker_AssistedFactory implementation);

  @Binds
  abstract UpdateAlarmStatus.Factory bind_dssl_client_cloud_workers_UpdateAlarmStatus(
      UpdateAlarmStatus_AssistedFactory implementation);

  @Binds
  abstract AddCameraWorker.Factory bind_dssl_client_screens_setup_AddCameraWorker(
      AddCameraWorker_AssistedFactory implementation);

  @Binds
  abstract EditCameraWorker.Factory bind_dssl_client_screens_setup_EditCameraWorker(
      EditCameraWorker_AssistedFactory implementation);

  @Binds
  abstract SurveyNotificationWorker.Factory bind_dssl_client_services_SurveyNotificationWorker(
      SurveyNotificationWorker_AssistedFactory implementation);
}

package dssl.client.db.dao.alarms

import dssl.client.db.data.alarms.AlarmProcessingInfo
import dssl.client.db.data.alarms.AlarmReviewInfo
import dssl.client.db.data.alarms.AlarmStatusUpdate
import dssl.client.db.entity.alarms.AlarmEntity
import dssl.client.db.entity.alarms.CategoryEntity
import dssl.client.db.entity.alarms.ImageContentEntity
import dssl.client.db.entity.alarms.P2PChannelContentEntity
import dssl.client.db.entity.alarms.PendingAlarmUpdateEntity
import dssl.client.db.entity.alarms.TrassirChannelContentEntity
import dssl.client.models.AlarmModel
import dssl.client.models.AlarmStatus
import dssl.client.models.CategoryDiffModel
import dssl.client.models.CategoryModel
import dssl.client.models.ImageContent
import dssl.client.models.P2PChannelContent
import dssl.client.models.TrassirChannelContent

/**
 * Keeps only the last alarm's id, so the category row references the alarm rather than embedding
 * it.
 */
private fun CategoryModel.toEntity() = CategoryEntity(
    id = id,
    name = name,
    description = description,
    unreadCount = unreadCount,
    unprocessedCount = unprocessedCount,
    lastAlarmId = lastAlarm?.id
)

/**
 * Fields left null in the diff keep their stored values; a diff can never clear a field to null.
 */
internal fun CategoryEntity.updatedBy(model: CategoryDiffModel) = copy(
    name = model.name ?: this.name,
    description = model.description ?: this.description,
    unreadCount = model.unreadCount ?: this.unreadCount,
    unprocessedCount = model.unprocessedCount ?: this.unprocessedCount
)

private fun AlarmModel.toEntity() = AlarmEntity(
    id = this.id,
    categoryId = categoryId,
    primaryAccount = primaryAccount,
    createdTimestampMicros = createdTimestampMicros,
    utcOffsetMinutes = utcOffsetMinutes,
    deviceGuid = deviceGuid,
    deviceName = deviceName,
    deviceType = deviceType,
    description = description,
    priority = priority,
    processingInfo = this.toProcessingInfo()
)

/**
 * A missing status is stored as New, so every stored alarm has a status.
 */
private fun AlarmModel.toProcessingInfo() = AlarmProcessingInfo(
    isConfirmable = isConfirmable,
    status = status ?: AlarmStatus.New,
    reviewInfo = toReviewInfo()
)

/**
 * Review info is kept only when both reviewer and timestamp are present; one without the other is
 * dropped.
 */
private fun AlarmModel.toReviewInfo(): AlarmReviewInfo? {
    // Local copies let the null checks smart-cast the model's properties.
    val reviewer = reviewer
    val reviewTimestamp = reviewTimestampMicros

    return if (reviewer == null || reviewTimestamp == null) {
        null
    } else {
        AlarmReviewInfo(
            reviewer = reviewer,
            reviewTimestampMicros = reviewTimestamp
        )
    }
}

/**
 * The alarm id is passed in because the content model carries no link to its alarm.
 */
private fun ImageContent.toEntity(alarmId: Long) = ImageContentEntity(
    contentId = contentId,
    alarmId = alarmId,
    previewUrl = previewUrl,
    imageUrl = imageUrl,
    thumbnailUrl = thumbnailUrl
)

private fun TrassirChannelContent.toEntity(alarmId: Long) = TrassirChannelContentEntity(
    contentId = contentId,
    alarmId = alarmId,
    previewUrl = previewUrl,
    thumbnailUrl = thumbnailUrl,
    serverGuid = serverGuid,
    channelGuid = channelGuid,
    name = name
)

private fun P2PChannelContent.toEntity(alarmId: Long) = P2PChannelContentEntity(
    contentId = contentId,
    alarmId = alarmId,
    previewUrl = previewUrl,
    thumbnailUrl = thumbnailUrl,
    channelGuid = channelGuid,
    hub = hub,
    name = name
)

internal fun PendingAlarmUpdateEntity.toStatusUpdate() = AlarmStatusUpdate(
    alarmId = alarmId,
    status = status,
    reviewInfo = reviewInfo
)

/**
 * Strictly earlier: equal timestamps return false both ways.
 */
internal fun AlarmReviewInfo.isEarlier(other: AlarmReviewInfo): Boolean {
    return this.reviewTimestampMicros < other.reviewTimestampMicros
}

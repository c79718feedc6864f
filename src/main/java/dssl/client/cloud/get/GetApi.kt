package dssl.client.cloud.get

import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * API для получения данных из облака.
 */
interface GetApi {

  /**
   * Выполняет запрос get.
   *
   * @param sid идентификатор сессии.
   * @param body объект с параметрами запроса.
   * @return [GetResponse]
   * */
  @POST("get")
  suspend fun get(
    @Query("sid") sid: String,
    @Body body: GetRequest
  ): GetResponse
}

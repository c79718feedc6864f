package dssl.client.video.v2.source

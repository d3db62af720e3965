package jp.norvemex.mobileid.http.tasks.mts;

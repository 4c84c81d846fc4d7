package com.nx.most.net

import java.io.IOException

/** Тело ответа больше допустимого размера. */
class BodyTooLargeException : IOException("ответ слишком большой")

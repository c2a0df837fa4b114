package collection

class SimpleMap : HashMap<Any?, Any?>()

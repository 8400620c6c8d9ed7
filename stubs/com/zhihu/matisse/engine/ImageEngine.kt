// Stand-in for Matisse's ImageEngine (thumbnail loader type; the system picker draws its own).
package com.zhihu.matisse.engine

interface ImageEngine

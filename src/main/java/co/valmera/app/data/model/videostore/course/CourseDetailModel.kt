package co.valmera.app.data.model.videostore.course

/**
 * A store course as its detail screen shows it: cover, description, validity, batches, price and,
 * once bought, the receipt.
 */
class CourseDetailModel {
    var id: Int = -1
    var name: String? = null
    var thumbnail: String? = null
    var description: String? = null
    var lifetime: Int = 0
    var expiryDateValue: Int? = null
    var expiryDateType: Int? = null
    var batches: ArrayList<CourseDetailBatchModel>? = null
    var isPurchased: Int = 0
    var price: Long = 0
    var discount: Long = 0
    var totalPayableAmount: Long = 0
    var receiptDate: String? = null
    var receiptUrl: String? = null
    var tncUrl: String? = null
    var shareUrl: String? = null

    class CourseDetailBatchModel {
        var batchCode: String? = null
        var name: String? = null
    }
}

package co.valmera.app.data.model.videostore.overview

/**
 * A store course's overview as the backend sends it: details, metadata, price, instalments, the
 * states to pick from and the delivery address.
 */
class GetOverviewModel {
    var data: OverViewModel? = null

    class OverViewModel {
        var overViewCourseModel: OverViewCourseModel? = null
    }

    class OverViewCourseModel {
        var details: OverviewCourseDetailModel? = null
        var metadata: MetaData? = null
        var priceDetails: PriceDetails? = null
        var installments: Installments? = null
        var states: ArrayList<States>? = null
        var userShipmentAddress: ShipmentAddress? = null
    }

    class OverviewCourseDetailModel {
        var name: String? = null
        var description: String? = null
        var thumbnail: String? = null
        var discount: Float? = null
        var label: Label? = null
        var tag: Label? = null
    }

    class Label {
        var text: String? = null
        var iconUrl: String? = null
    }

    class MetaData {
        var isPurchased: Int? = null
        var isRecommendedCourseAvailable: Int? = null
        var isPmsEnabled: Int? = null
    }

    class PriceDetails {
        var coursePrice: Float? = null
        var discount: Float? = null
        var isPreview: Int? = null
        var totalPayableAmount: Long = 0
        var totalAmount: Long? = null
    }

    class Installments {
        var installmentAlertState: Int? = null
        var installmentAlert: InstallmentAlert? = null
        var purchasedViaInstallment: Int? = null
        var installmentId: Int? = null
        var paidInstallmentSummary: PaidInstallmentSummary? = null
    }

    class InstallmentAlert {
        var heading: String? = null
        var text: String? = null
    }

    class PaidInstallmentSummary {
        var installmentNumbers: ArrayList<Int>? = null
    }

    class States {
        var name: String? = ""
        var key: String? = null
    }

    class ShipmentAddress {
        var deliveryAddressId: Int? = null
    }
}

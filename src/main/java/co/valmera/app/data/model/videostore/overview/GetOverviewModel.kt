/*
 * Mirrors the course overview JSON as nested plain classes: data holds one OverViewCourseModel,
 * which groups details, metadata, prices, instalments, duration, tax, video limits, sampling,
 * categories, states and the delivery address. Every property is a var with an initial value and
 * no constructor parameters, so a reflective parser can fill only the keys present and leave the
 * rest at null, -1, 0 or "". Most is-, has- and enable- named fields are Int? rather than Boolean.
 * The nested MetaData and Label are separate from the same-named types in the studentprofile and
 * course packages.
 */
package co.valmera.app.data.model.videostore.overview

import co.valmera.app.data.model.videostore.categories.CategoryResponseModel.CategoryResponse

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
        @get:JvmName("details")
        var details: OverviewCourseDetailModel? = null
        @get:JvmName("metadata")
        var metadata: MetaData? = null
        var priceDetails: PriceDetails? = null
        var installments: Installments? = null
        var states: ArrayList<States>? = null
        var userShipmentAddress: ShipmentAddress? = null
        var duration: Duration? = null
        var taxDetails: TaxDetails? = null
        var videoRestrictionModel: VideoRestrictionModel? = null
        var samplingData: SamplingData? = null
        var categories: ArrayList<CategoryResponse>? = null
        var createdBy: CreatedBy? = null

        /**
         * Returns the same value as the details property, under the JVM name getDetails().
         */
        fun getDetails(): OverviewCourseDetailModel? = details

        fun getMetadata(): MetaData? = metadata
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
        var isOwn: Int? = null
        var taxGSTValue: Int? = null
        var taxGSTEnabled: Int? = null
        var isReselling: Int? = null
        var price: Number? = null
        var discount: Number? = null
        var isPhysicalDeliveryEnabled: Int? = null
        var tentativeDeliveryDays: Int? = null
        var isShareable: Int? = null
        var isPriceEditable: Int? = null
        var isNameEditable: Int? = null
        var isDescriptionEditable: Int? = null
        var isImageEditable: Int? = null
        var canEditPermissions: Int? = null
        var isDocDownloadable: Int? = null
        var enableTax: Int? = null
        var enableHandlingFee: Int? = null
        var contentMarketAccessStatus: Int? = null
        /**
         * Private, so code outside this class can only read it, through getHasCoupon().
         */
        private var hasCoupon: Int? = null

        fun getHasCoupon(): Int? = hasCoupon
    }

    class PriceDetails {
        var coursePrice: Float? = null
        var discount: Float? = null
        var isPreview: Int? = null
        /**
         * Unlike the nullable totalAmount, this starts at 0, so a missing total payable reads as
         * 0, not null.
         */
        var totalPayableAmount: Long = 0
        var totalAmount: Long? = null
        var handlingFactor: Number? = null
        var ifFeeHandledByTutor: Int? = null
        var resalePricing: ResalePricing? = null
    }

    /** Kept as text: the editor shows them as they are. */
    class ResalePricing {
        var priceShare: String? = null
        var minPrice: String? = null
        var resellerMinimumPrice: String? = null
    }

    class Duration {
        var isLifetime: Int? = null
        var isExpiryFixed: Int? = null
        var fixedExpiryDate: String? = null
        var expiryDateValue: Int? = null
        /**
         * Starts at 0 while the other duration fields start at null, so a 0 here cannot show
         * whether the key was sent.
         */
        var expiryDateType: Int = 0
    }

    class TaxDetails {
        var ifInclude: Int? = null
    }

    class VideoRestrictionModel {
        var isWebVideoAllowed: Int? = null
        var isVideoRestricted: Int? = null
        /**
         * Both limits start at -1 when the key is absent, so a 0 here came from the server.
         */
        var videoMaxCount: Int = -1
        var videoMaxDuration: Long = -1L
    }

    class SamplingData {
        var headerText: String? = null
        var showNewIcon: Int? = null
        var text: String? = null
        var isEnabled: Int? = null
        var isEditable: Int? = null
        var showHint: Int? = null
        var hintText: String? = null
    }

    class CreatedBy {
        /**
         * Each entry is a ResellPermissionModel with a key and a 0/1 status.
         */
        var sharedPermissions: ArrayList<ResellPermissionModel>? = null
    }

    class Installments {
        var isInstallmentEnabled: Int? = null
        var isInstallmentActive: Int? = null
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
        /**
         * name starts as an empty string and key as null, so an absent name reads as "".
         */
        var name: String? = ""
        var key: String? = null
    }

    class ShipmentAddress {
        var deliveryAddressId: Int? = null
    }
}
